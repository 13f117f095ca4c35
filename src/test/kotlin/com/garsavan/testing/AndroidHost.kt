package com.garsavan.testing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Sets the host's network as ConnectivityMonitor reads it (INTERNET on the active network or not);
 * going online also tells the registered callbacks, as a reconnect does.
 */
fun setOnline(context: Context, online: Boolean) {
    val manager = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    if (online) shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
}

/** Runs the main looper until [condition] holds; fails after [timeoutMs]. */
fun awaitTrue(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
