package com.garsavan.internal.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Monitors network connectivity and notifies listeners of state changes.
 * Uses [ConnectivityManager.registerDefaultNetworkCallback] to track network availability.
 */
internal class ConnectivityMonitor(context: Context) {
    /**
     * A null manager leaves the monitor in an always-online mode, where isOnline returns true and
     * no listener is ever notified.
     */
    private val connectivityManager: ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val onConnectedListeners = CopyOnWriteArrayList<() -> Unit>()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var assumeOnline = false

    init {
        if (connectivityManager != null) {
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                // Listeners run on the ConnectivityManager callback thread, not on the thread that
                // registered them.
                override fun onAvailable(network: Network) {
                    GarsavanLogger.debug(TAG, "Network available")
                    notifyConnectedListeners()
                }

                // Losing the network notifies nobody; callers learn about it only by polling
                // isOnline.
                override fun onLost(network: Network) {
                    GarsavanLogger.debug(TAG, "Network lost")
                }
            }
            try {
                connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
            } catch (e: Exception) {
                GarsavanLogger.warn(TAG, "Failed to register network callback, assuming online", e)
                // Clearing the callback makes unregister a no-op. With no callback no reconnect is
                // ever heard, so isOnline answers true, as with no manager.
                networkCallback = null
                assumeOnline = true
            }
        }
    }

    /**
     * Whether the device currently has active network capabilities.
     * Returns `true` optimistically if [ConnectivityManager] or its callback is unavailable.
     */
    fun isOnline(): Boolean {
        return isCurrentlyConnected()
    }

    /**
     * Registers a callback to be invoked when network becomes available.
     * The callback is NOT invoked immediately — only on connectivity restore.
     */
    fun addOnConnectedListener(listener: () -> Unit) {
        onConnectedListeners.add(listener)
    }

    suspend fun awaitConnected() {
        if (isOnline()) return
        suspendCancellableCoroutine { continuation ->
            // Only whoever removes the listener resumes, so the continuation is resumed at most once.
            val connectedListener = object : () -> Unit {
                override fun invoke() {
                    // remove returns true for only one caller, so this listener, the
                    // post-registration check and cancellation cannot resume the continuation
                    // twice.
                    if (onConnectedListeners.remove(this)) {
                        continuation.resume(Unit)
                    }
                }
            }
            addOnConnectedListener(connectedListener)
            // Checking again after registering covers a connection that arrived between the first
            // isOnline check and adding the listener, which would otherwise never be signalled.
            if (isOnline()) {
                if (onConnectedListeners.remove(connectedListener)) {
                    continuation.resume(Unit)
                }
            }
            continuation.invokeOnCancellation {
                onConnectedListeners.remove(connectedListener)
            }
        }
    }

    /**
     * Unregisters the network callback.
     * Call when the monitor is no longer needed.
     */
    fun unregister() {
        networkCallback?.let {
            try {
                connectivityManager?.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                GarsavanLogger.debug(TAG, "Failed to unregister network callback: ${e.message}")
            }
        }
        // Cleared even if unregistering throws, so calling unregister again does not try to remove
        // the same callback a second time.
        networkCallback = null
    }

    private fun isCurrentlyConnected(): Boolean {
        if (connectivityManager == null || assumeOnline) return true // Optimistic fallback
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Check for INTERNET capability only; VALIDATED is not required.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun notifyConnectedListeners() {
        // CopyOnWriteArrayList lets listeners remove themselves during iteration; the loop walks a
        // snapshot, so a removed awaiter is still invoked once and then becomes a no-op.
        onConnectedListeners.forEach { listener ->
            try {
                listener()
            } catch (e: Exception) {
                GarsavanLogger.warn(TAG, "Error in onConnected listener", e)
            }
        }
    }

    companion object {
        private const val TAG = "ConnectivityMonitor"
    }
}
