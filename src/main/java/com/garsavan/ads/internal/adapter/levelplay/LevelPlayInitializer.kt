/*
 * Turns LevelPlay's callback-based init into a suspending call that returns a Result. On success
 * it sets the shared initialization state to true. On failure it sends a remote debug log and
 * returns the error. The country code comes from the last value passed to updateCountryCode(),
 * otherwise from the device provider.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Initializes LevelPlay. The country is the last one a LevelPlay ad reported, else the device's.
 */
internal class LevelPlayInitializer(
    private val context: Context,
    private val userCountryCodeProvider: () -> String,
    private val remoteDebugLogProvider: () -> RemoteDebugLog,
) : MediationInitializer {
    /**
     * Only ever set to true, on success; a failed init leaves it unchanged.
     */
    private val _initializationState = MutableStateFlow(false)
    override val initializationState: StateFlow<Boolean> = _initializationState.asStateFlow()

    @Volatile
    private var reportedCountryCode: String? = null

    /**
     * Uppercased whichever source wins, so a reported "de" is read as "DE".
     */
    override val countryCode: String
        get() = (reportedCountryCode ?: userCountryCodeProvider()).uppercase()

    override fun updateCountryCode(countryCode: String) {
        reportedCountryCode = countryCode
    }

    /** Suspends until LevelPlay reports success or failure. */
    override suspend fun initializeSdk(key: String, userId: String): Result<Unit> = suspendCancellableCoroutine { continuation ->
        GarsavanLogger.info(TAG, "Initializing LevelPlay")
        val request = LevelPlayInitRequest.Builder(key).withUserId(userId).build()
        LevelPlay.init(context, request, object : LevelPlayInitListener {
            override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                // Set even when the waiting coroutine has been cancelled, because it records the
                // SDK's own state.
                _initializationState.value = true
                // The isActive check skips resume when the caller was cancelled or has already
                // been resumed, which would otherwise throw.
                if (continuation.isActive) continuation.resume(Result.success(Unit))
            }

            override fun onInitFailed(error: LevelPlayInitError) {
                val message = "LevelPlay init failed (${error.errorCode}): ${error.errorMessage}"
                // The error code is sent both in the message and as structured data.
                remoteDebugLogProvider().error(type = "levelplay_init_failed", message = message, data = mapOf("code" to error.errorCode))
                if (continuation.isActive) continuation.resume(Result.failure(IllegalStateException(message)))
            }
        })
    }

    companion object {
        private const val TAG = "LevelPlayInitializer"
    }
}
