package com.garsavan

import android.content.Context
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.backend.model.InitSettingsPayload
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** Entry point of the SDK: initialization, then the analytics and ads APIs. */
object GarsavanSdk {
    private const val TAG = "GarsavanSdk"

    /** The user group the config init settled on; null until it has resolved, and in analytics-only mode. */
    @JvmStatic
    @Volatile
    var smartFloors: GarsavanSmartFloors? = null
        private set

    // The single ads initialization of the process; later initialize calls share its outcome.
    private var adsInit: Deferred<String?>? = null

    /**
     * Builds the SDK. Without [mediationInfo] only analytics run; a later call with it adds the ads.
     * With it, the backend config is fetched, the user group set and the mediation SDK started,
     * then [callback] is told how that ended. For MAX, [cmpFlowSettings] configure the consent
     * flow run during its initialization, and [onCmpFlowComplete] gets its error (null on success).
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun initialize(
        context: Context,
        initConfig: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo? = null,
        callback: GarsavanInitCallback? = null,
        cmpFlowSettings: GarsavanCmpFlowSettings? = null,
        onCmpFlowComplete: ((String?) -> Unit)? = null,
        unitySdkVersion: String? = null,
    ) {
        // Runs on every call, repeats included; if it throws, the callback gets the message and no
        // ads init starts.
        try {
            DependencyContainer.init(context, initConfig, mediationInfo, unitySdkVersion)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Initialization failed", e)
            deliver(callback, e.message ?: e.toString())
            return
        }
        // Success is reported at once and adsInit stays null, so a later call with mediationInfo
        // still starts the ads.
        if (mediationInfo == null) {
            deliver(callback, null)
            return
        }
        // @Synchronized keeps this at one ads init per process. Later calls' CMP settings are
        // ignored, and a failed init is never retried: later callbacks get the same error.
        val init = adsInit ?: startAdsInit(cmpFlowSettings, onCmpFlowComplete).also { adsInit = it }
        // The wait runs in sdkScope, so initialize returns without blocking the caller.
        DependencyContainer.sdkScope.launch { deliver(callback, init.await()) }
    }

    @JvmStatic
    fun getAnalytics(): GarsavanAnalytics = DependencyContainer.analytics

    @JvmStatic
    fun getAds(): GarsavanAds = DependencyContainer.garsavanAds

    private fun startAdsInit(
        cmpFlowSettings: GarsavanCmpFlowSettings?,
        onCmpFlowComplete: ((String?) -> Unit)?,
    ): Deferred<String?> {
        // Only MAX takes the CMP settings; with other mediators they are dropped.
        if (DependencyContainer.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            // Read by ApplovinInitializer when it starts the AppLovin SDK.
            DependencyContainer.applovinInitializer.cmpFlowSettings = cmpFlowSettings
            DependencyContainer.applovinInitializer.onCmpFlowComplete = onCmpFlowComplete
        }
        // Taken before async, so the latencies include the time before the coroutine starts.
        val startTime = DependencyContainer.timeProvider.currentTimeMillis()
        return DependencyContainer.sdkScope.async { initAds(startTime) }
    }

    /** Config init, then the ads; null when it went through, else what failed. */
    private suspend fun initAds(startTime: Long): String? {
        val eventRepository = DependencyContainer.eventRepository
        val configRepository = DependencyContainer.configRepository
        val timeProvider = DependencyContainer.timeProvider
        return try {
            eventRepository.logSdkInitializeAttemptEvent()
            val result = configRepository.init()
            // Covers the config init only; the completed event's total latency also includes the
            // ads init.
            val configLatency = timeProvider.currentTimeMillis() - startTime
            smartFloors = GarsavanSmartFloors(
                if (configRepository.isHoldout) GarsavanUserGroup.HOLDOUT else GarsavanUserGroup.TRIAL,
            )
            // A missing internal user id fails the init with an IllegalStateException.
            val userId = checkNotNull(DependencyContainer.getInternalUserId())
            val adsJob = DependencyContainer.garsavanAds.init(result, userId)
            adsJob.join()
            // A cancelled ads job counts as a failure, not as success.
            check(!adsJob.isCancelled) { "Ads initialization did not complete" }
            // The mediation SDK's own init failing (runInit logs why) leaves no ads to serve.
            check(DependencyContainer.mediationInitializer.initializationState.value) {
                "${DependencyContainer.mediationType?.mediatorName} initialization failed"
            }
            eventRepository.logSdkInitializeCompletedEvent(
                isHoldout = configRepository.isHoldout,
                initOutcome = checkNotNull(configRepository.initOutcome),
                didTimeout = result.didTimeout,
                settings = InitSettingsPayload(result.mediationSettings, result.registeredAdUnits),
                storedDataTimestamp = result.cacheTimestamp,
                initializationLatencyMs = timeProvider.currentTimeMillis() - startTime,
                garsavanInitializationLatencyMs = configLatency,
            )
            null
        } catch (e: CancellationException) {
            // Rethrown so a cancelled init is not logged or reported as a failed one.
            throw e
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Initialization failed", e)
            eventRepository.logSdkInitializeFailedEvent(e.message)
            // Falls back to toString, so a failure always reaches the callback as non-null text.
            e.message ?: e.toString()
        }
    }

    /** The callback runs on the main thread. */
    private fun deliver(callback: GarsavanInitCallback?, errorMessage: String?) {
        callback ?: return
        // Always posted, even when already on the main thread, so the callback runs after
        // initialize returns.
        AndroidHandler.createHandler().post { callback.onInitializationComplete(errorMessage) }
    }
}
