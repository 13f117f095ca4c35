package com.garsavan.ads.internal

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.garsavan.ads.CallbackDelivery
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsExpirationCallback
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.ServedAdSnapshot
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.adapter.ShowSession
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.AppLovinExpirationReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinAdView
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayAdView
import com.garsavan.ads.internal.model.AdTypeConfig
import com.garsavan.ads.internal.repository.trackSequentialCallDueToInitializationError
import com.garsavan.ads.internal.service.AdRules
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Internal implementation of the Garsavan Ads SDK.
 *
 * Manages ad loading and showing for banner, MREC, and
 * fullscreen (interstitial / rewarded) ad formats. Communicates with
 * the mediation layer through:
 *
 * - [ApplovinAdView] / [LevelPlayAdView] — banner/MREC view creation (via [AdViewEventTracker])
 * - [FullscreenAdapter] — fullscreen ad lifecycle (show, ready, extras)
 */
class GarsavanAdsImpl internal constructor(
    private val context: Context,
    private val max: GarsavanApplovinFunctions,
    internal val scope: CoroutineScope,
    internal val eventRepository: EventRepository,
    internal val mediationInitializer: MediationInitializer,
    internal val fullscreenAdapter: FullscreenAdapter,
    private val interstitialAdLoader: FullscreenAdLoader,
    private val rewardedAdLoader: FullscreenAdLoader,
    private val uniqueIdGenerator: UniqueIdGenerator,
    internal val configRepository: ConfigRepository,
    internal val mediationInfo: GarsavanMediationInfo,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val expirationReporter: AppLovinExpirationReporter? = null,
    internal val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
    private val adRules: AdRules,
) : GarsavanAdsInternal {

    internal val mediatorName = mediationInfo.mediationType.mediatorName

    override fun getMax(): GarsavanApplovinFunctions = max

    // ── Load job management ──

    val loadJobs = mutableMapOf<String, Job>()
    // One key per format, shared by all trial ad units. For example, INTER gives "trial:INTER".
    private fun makeLoadKey(adFormatType: GarsavanAdFormatType) = "trial:${adFormatType.name}"

    /**
     * Job of the interstitial preload started when swapRvInter is enabled.
     * This job is tracked separately from [loadJobs] so that starting
     * an interstitial preload does not block a concurrent rewarded load
     * (see [preloadInterstitialForSwapIfNeeded]).
     */
    var interstitialSwapPreloadJob: Job? = null

    // ── Init ──

    /**
     * Launches the init flow ([runInit]) on the SDK scope.
     */
    override fun init(
        configResult: Any?,
        userId: String,
    ): Job = scope.launch {
        runInit(configResult, this@GarsavanAdsImpl, userId)
    }

    // ── Cache refresh ──
    private fun triggerCacheRefresh() {
        // Runs in its own coroutine, and any exception is only logged, so a refresh failure never
        // reaches the load or show that triggered it.
        scope.launch {
            try {
                configRepository.refreshCache()
            } catch (e: Exception) {
                GarsavanLogger.debug(TAG, "Cache refresh error: ${e.message}")
            }
        }
    }


    // ── Banner ──

    /**
     * Creates and returns a banner ad view.
     *
     * @param adUnitId The ad unit id to load the banner with.
     * @return A [GarsavanAdView] placement for the banner.
     */
    @Synchronized
    override fun createBannerAdView(
        adUnitId: String
    ): GarsavanAdView {
        val adFormat = GarsavanAdFormatType.BANNER
        // A new tracker is built for each view. requestId is read once here, while initOutcome,
        // holdout and countryCode are read lazily through lambdas when events fire.
        val tracker = AdViewEventTracker(
            eventRepository,
            scope,
            configRepository.requestId,
            { configRepository.initOutcome },
            { configRepository.isHoldout },
            adFormat,
            { mediationInitializer.countryCode },
            mediatorName
        )
        return when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> ApplovinAdView(
                context = context,
                adUnitId = adUnitId,
                adFormatType = adFormat,
                isAdaptiveBannerEnabled = true,
                tracker = tracker,
                uniqueIdGenerator = uniqueIdGenerator,
                consentSnapshotProvider = consentSnapshotProvider,
                reviewReporter = reviewReporter
            )
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> LevelPlayAdView(
                context = context,
                adUnitId = adUnitId,
                adFormatType = adFormat,
                tracker = tracker,
                uniqueIdGenerator = uniqueIdGenerator,
                consentSnapshotProvider = consentSnapshotProvider
            )
        }
    }

    // ── MREC ──
    /**
     * Create and returns a MREC ad view.
     *
     * @param adUnitId The ad unit id to load the MREC with.
     * @return A [GarsavanAdView] placement for the MREC.
     */
    @Synchronized
    override fun createMrecAdView(
        adUnitId: String
    ): GarsavanAdView {
        val adFormat = GarsavanAdFormatType.MREC
        val tracker = AdViewEventTracker(
            eventRepository,
            scope,
            configRepository.requestId,
            { configRepository.initOutcome },
            { configRepository.isHoldout },
            adFormat,
            { mediationInitializer.countryCode },
            mediatorName
        )
        return when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> ApplovinAdView(
                context = context,
                adUnitId = adUnitId,
                adFormatType = adFormat,
                isAdaptiveBannerEnabled = false,
                tracker = tracker,
                uniqueIdGenerator = uniqueIdGenerator,
                consentSnapshotProvider = consentSnapshotProvider,
                reviewReporter = reviewReporter
            )
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> LevelPlayAdView(
                context = context,
                adUnitId = adUnitId,
                adFormatType = adFormat,
                tracker = tracker,
                uniqueIdGenerator = uniqueIdGenerator,
                consentSnapshotProvider = consentSnapshotProvider
            )
        }
    }

    // ── Interstitial ──

    @Synchronized
    override fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        loadInterstitial(adUnitId, null, callback)
    }

    @Synchronized
    override fun loadInterstitial(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback) {
        val adFormatType = GarsavanAdFormatType.INTER
        val isHoldout = configRepository.isHoldout
        GarsavanLogger.info(TAG, "loadInterstitial called for adUnitId=$adUnitId, userGroup=${if (isHoldout) "HOLDOUT" else "TRIAL"}")

        // Check if in sequential mode and block request if so
        val initializationError = checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout,
            trackSequentialCall = { adFormat, errorMsg, initOutcome, isHoldout, mediator ->
                eventRepository.trackSequentialCallDueToInitializationError(adFormat, errorMsg, initOutcome, isHoldout, mediator, consentSnapshotProvider()) }
        )
        if (initializationError != null) {
            GarsavanLogger.error(TAG, "loadInterstitial failed due to initialization error: $initializationError")
            // The adUnitId is attached only for holdout users, matching how failed show errors are
            // reported below.
            val errorWithAdUnitId = GarsavanAdError(initializationError, if (isHoldout) adUnitId else null)
            // This early failure is delivered synchronously on the calling thread. The later load
            // results are posted to the main handler instead.
            callback.onAdLoadFailed(errorWithAdUnitId)
            return
        }

        val loadKey = makeLoadKey(adFormatType)

        // Prevent duplicate load requests (only tracked for trial users)
        if (!isHoldout) {
            val activeJob = loadJobs[loadKey]
            if (activeJob?.isActive == true) {
                GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress, ignoring request")
                return
            }
        }

        // The handler is created on the calling thread before the launch, so results posted from
        // the coroutine are delivered on it.
        val mainHandler = AndroidHandler.createHandler()
        val job = scope.launch {
            try {
                // Fire-and-forget: the refresh runs in its own coroutine and does not delay or
                // fail the load.
                triggerCacheRefresh()
                GarsavanLogger.debug(TAG, "Starting $adFormatType load for ${if (isHoldout) "holdout with adUnitId=$adUnitId" else "trial user"}")
                val result = if (isHoldout) {
                    interstitialAdLoader.loadHoldout(adUnitId, configRepository.requestId, config?.overrideBidFloor)
                } else {
                    interstitialAdLoader.loadTrial(adUnitId)
                }
                when (result) {
                    is LoadEvent.Success -> GarsavanLogger.info(TAG, "$adFormatType load succeeded: ${result.garsavanAd}")
                    is LoadEvent.NoFill -> GarsavanLogger.warn(TAG, "$adFormatType load failed: ${result.garsavanAdError.message}")
                }
                handleLoadEvent(result, mainHandler, callback)
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error loading $adFormatType: ${e.message}", e)
                // A null exception message becomes a generic text, so the callback always receives
                // a non-null message.
                val errorMessage = e.message ?: "Unexpected error"
                // A typed load failure keeps the mediation SDK's error, without the ad unit.
                val error = (e as? FullscreenAdapter.AdLoadFailedException)?.error?.copy(adUnitId = null) ?: GarsavanAdError(errorMessage, null)
                mainHandler.post { callback.onAdLoadFailed(error) }
            }
        }
        // The job is stored only after launch. Because the method is @Synchronized, no other
        // synchronized load can see the gap between the check above and this assignment. Holdout
        // loads are never stored, so they can run concurrently.
        if (!isHoldout) loadJobs[loadKey] = job
    }

    override fun showInterstitial(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        val mainHandler = AndroidHandler.createHandler()
        showAd(activity, GarsavanAdFormatType.INTER, mainHandler, adUnitId, placementId, customData, callback)
    }

    override fun isInterstitialReady(adUnitId: String): Boolean {
        val adFormatType = GarsavanAdFormatType.INTER
        val isHoldout = configRepository.isHoldout

        // Check if in sequential mode
        val initializationError = checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout
        )
        // Uninitialized mediation also launches the error-tracking coroutines, so each readiness
        // poll in that state can report an event.
        if (initializationError != null) {
            return false
        }

        // For trial users the adUnitId is ignored, and readiness is checked on whatever ad the
        // adapter holds for this format.
        return fullscreenAdapter.isReady(adFormatType, if (isHoldout) adUnitId else null)
    }

    override fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?) {
        fullscreenAdapter.setExtraParameter(GarsavanAdFormatType.INTER, adUnitId, key, value)
    }

    override fun setInterstitialExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?) {
        val reporter = expirationReporter
        // The reporter exists only for MAX mediation. On other mediators the callback is dropped
        // and never stored.
        if (reporter == null) {
            GarsavanLogger.warn(
                TAG,
                "setInterstitialExpiredAdReloadedCallback ignored: expired-ad replacement reporting requires AppLovin MAX mediation \u2014 the callback will never be invoked"
            )
            return
        }
        reporter.interstitialCallback = callback
    }

    override fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        fullscreenAdapter.setLocalExtraParameter(GarsavanAdFormatType.INTER, adUnitId, key, value)
    }

    // ── Rewarded ──

    @Synchronized
    override fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        loadRewarded(adUnitId, null, callback)
    }

    @Synchronized
    override fun loadRewarded(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback) {
        val adFormatType = GarsavanAdFormatType.REWARD
        val isHoldout = configRepository.isHoldout
        GarsavanLogger.info(TAG, "loadRewarded called for adUnitId=$adUnitId, userGroup=${if (isHoldout) "HOLDOUT" else "TRIAL"}")

        // Check if in sequential mode and block request if so
        val initializationError = checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout,
            trackSequentialCall = { adFormat, errorMsg, initOutcome, isHoldout, mediator ->
                eventRepository.trackSequentialCallDueToInitializationError(adFormat, errorMsg, initOutcome, isHoldout, mediator, consentSnapshotProvider()) }
        )
        if (initializationError != null) {
            GarsavanLogger.error(TAG, "loadRewarded failed due to initialization error: $initializationError")
            val errorWithAdUnitId = GarsavanAdError(initializationError, if (isHoldout) adUnitId else null)
            callback.onAdLoadFailed(errorWithAdUnitId)
            return
        }

        val loadKey = makeLoadKey(adFormatType)

        // Prevent duplicate load requests (only tracked for trial users)
        if (!isHoldout) {
            val activeJob = loadJobs[loadKey]
            if (activeJob?.isActive == true) {
                GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress, ignoring request")
                return
            }
        }

        // Started before the rewarded job is launched, and only after the duplicate check has
        // passed. A dropped duplicate rewarded request therefore never starts a second preload.
        preloadInterstitialForSwapIfNeeded(isHoldout)

        val mainHandler = AndroidHandler.createHandler()
        val job = scope.launch {
            try {
                triggerCacheRefresh()
                GarsavanLogger.debug(TAG, "Starting $adFormatType load for ${if (isHoldout) "holdout with adUnitId=$adUnitId" else "trial user"}")
                val result = if (isHoldout) {
                    rewardedAdLoader.loadHoldout(adUnitId, configRepository.requestId, config?.overrideBidFloor)
                } else {
                    rewardedAdLoader.loadTrial(adUnitId)
                }
                when (result) {
                    is LoadEvent.Success -> GarsavanLogger.info(TAG, "$adFormatType load succeeded: ${result.garsavanAd}")
                    is LoadEvent.NoFill -> GarsavanLogger.warn(TAG, "$adFormatType load failed: ${result.garsavanAdError.message}")
                }
                handleLoadEvent(result, mainHandler, callback)
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error loading $adFormatType: ${e.message}", e)
                val errorMessage = e.message ?: "Unexpected error"
                // A typed load failure keeps the mediation SDK's error, without the ad unit.
                val error = (e as? FullscreenAdapter.AdLoadFailedException)?.error?.copy(adUnitId = null) ?: GarsavanAdError(errorMessage, null)
                mainHandler.post { callback.onAdLoadFailed(error) }
            }
        }
        if (!isHoldout) loadJobs[loadKey] = job
    }

    /**
     * When `swapRvInter` is enabled for the rewarded format, preloads an interstitial
     * in the background so it is available for a potential rewarded-slot swap. This job is
     * tracked in [interstitialSwapPreloadJob] (a separate field from [loadJobs]) so
     * that it does not block concurrent load operations for other formats.
     *
     * The interstitial request fires in parallel with the rewarded request, so it
     * may be fired even when the rewarded fill succeeds. At most one such preload
     * is in flight at a time.
     *
     * If a swap preload is already active this is a no-op.
     * Holdout users skip this entirely.
     */
    private fun preloadInterstitialForSwapIfNeeded(isHoldout: Boolean) {
        if (isHoldout) return
        // The job handle is only replaced once the previous preload has finished, so at most one
        // swap preload runs at a time.
        if (interstitialSwapPreloadJob?.isActive == true) return

        // A missing strategy or a missing rewarded config counts as swap disabled, because the
        // comparison with true fails on null.
        val rewardedConfig: AdTypeConfig? =
            configRepository.strategy?.configFor(GarsavanAdFormatType.REWARD)
        if (rewardedConfig?.swapRvInter != true) return

        GarsavanLogger.info(TAG, "swapRvInter: preloading interstitial for potential rewarded-slot swap")
        interstitialSwapPreloadJob = scope.launch {
            try {
                // A null adUnitId makes the trial loader choose the ad unit itself. The result is
                // discarded here; the preload only fills the loader's cache.
                interstitialAdLoader.loadTrial(publisherAdUnitId = null)
            } catch (e: Exception) {
                GarsavanLogger.warn(TAG, "swapRvInter interstitial preload failed: ${e.message}")
            }
        }
    }

    override fun showRewarded(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        val mainHandler = AndroidHandler.createHandler()
        showAd(activity, GarsavanAdFormatType.REWARD, mainHandler, adUnitId, placementId, customData, callback)
    }

    override fun isRewardedReady(adUnitId: String): Boolean {
        val adFormatType = GarsavanAdFormatType.REWARD
        val isHoldout = configRepository.isHoldout

        // Check if in sequential mode
        val initializationError = checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout
        )
        if (initializationError != null) {
            return false
        }

        return fullscreenAdapter.isReady(adFormatType, if (isHoldout) adUnitId else null)
    }

    override fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?) {
        fullscreenAdapter.setExtraParameter(GarsavanAdFormatType.REWARD, adUnitId, key, value)
    }

    override fun setRewardedExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?) {
        val reporter = expirationReporter
        if (reporter == null) {
            GarsavanLogger.warn(
                TAG,
                "setRewardedExpiredAdReloadedCallback ignored: expired-ad replacement reporting requires AppLovin MAX mediation \u2014 the callback will never be invoked"
            )
            return
        }
        reporter.rewardedCallback = callback
    }

    override fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        fullscreenAdapter.setLocalExtraParameter(GarsavanAdFormatType.REWARD, adUnitId, key, value)
    }

    // ── Load event handling ──

    private fun handleLoadEvent(
        loadEvent: LoadEvent,
        mainHandler: Handler,
        callback: GarsavanAdsLoadCallback
    ) {
        when (loadEvent) {
            is LoadEvent.Success -> {
                mainHandler.post { callback.onAdLoadSuccess(loadEvent.garsavanAd) }
            }
            is LoadEvent.NoFill -> {
                mainHandler.post { callback.onAdLoadFailed(loadEvent.garsavanAdError) }
            }
        }
    }

    // ── Show fullscreen ──

    /**
     * Unified show method for fullscreen ads (interstitial and rewarded).
     */
    private fun showAd(
        activity: Activity,
        adFormatType: GarsavanAdFormatType,
        mainHandler: Handler,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        val isHoldout = configRepository.isHoldout

        // Check if in sequential mode and block request if so
        val initializationError = checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout,
            trackAdShowFailed = showAdFailureTracker(eventRepository)
        )
        if (initializationError != null) {
            // No ad was served yet, but onAdShowFailed needs a GarsavanAd, so an empty placeholder
            // ad is passed instead.
            val emptyAd = GarsavanAdInternal.createEmptyGarsavanAd()
            val errorWithAdUnitId = GarsavanAdError(initializationError, if (isHoldout) adUnitId else null)
            callback.onAdShowFailed(emptyAd, errorWithAdUnitId)
            return
        }

        // The ad rules' caps and first-show delay (trial users only, so no ad unit) refuse a show
        // the way a show with no loaded ad fails; shows that start are logged at ShowEvent.Success.
        // The rules are read here and written on the collector's thread, so both hold their lock.
        val refusal = if (synchronized(adRules) { adRules.canShowAd(adFormatType, isHoldout) }) null else ShowEvent.Failed(
            GarsavanAdInternal.createEmptyGarsavanAd(),
            GarsavanAdError("Show error: $adFormatType ad not allowed by the ad rules.", null),
        )
        val session = if (refusal != null) ShowSession(flowOf(refusal), null) else fullscreenAdapter.show(
            adFormatType = adFormatType,
            activity = activity,
            adUnitId = if (isHoldout) adUnitId else null,
            placementId = placementId,
            customData = customData,
        )

        // Events are collected in the SDK scope. The collector subscribes before this call returns
        // (UNDISPATCHED), since the ad's flow keeps no event for a late collector: a callback the
        // mediation SDK posts during the show is not lost.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            triggerCacheRefresh()
            handleShowEvents(session.events, session.servedAd, mainHandler, callback, adFormatType, isHoldout)
        }
    }

    // ── Fullscreen show event handling ──

    /**
     * Collects [ShowEvent]s from the adapter and dispatches them to the
     * user callback on the main thread (revenue may be delivered inline,
     * depending on [GarsavanAds.revenueCallbackDelivery]).
     */
    private suspend fun handleShowEvents(
        showFlow: Flow<ShowEvent>,
        servedAd: ServedAdSnapshot,
        mainHandler: Handler,
        callback: GarsavanAdsShowCallback,
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean
    ) {
        showFlow.collect { event ->
            when (event) {
                is ShowEvent.Success -> {
                    synchronized(adRules) { adRules.logAdShown(adFormatType, isHoldout) }
                    mainHandler.post { callback.onAdShowSuccess(event.garsavanAd) }
                }
                is ShowEvent.Clicked -> {
                    val garsavanAd = event.garsavanAd
                    scope.launch { trackClick(garsavanAd, isHoldout) }
                    mainHandler.post { callback.onAdClicked(garsavanAd) }
                }
                is ShowEvent.Revenue -> {
                    // Tracking is launched separately, so a slow or failing revenue report never
                    // delays delivery of the callback.
                    scope.launch { trackRevenue(event, adFormatType, servedAd, isHoldout) }
                    val captured = event.garsavanAd
                    when (GarsavanAds.revenueCallbackDelivery) {
                        CallbackDelivery.MAIN_THREAD -> {
                            // Post to the main handler (consistent with other ShowEvent callbacks).
                            mainHandler.post { callback.onAdRevenuePaid(captured) }
                        }
                        CallbackDelivery.NATIVE_THREAD -> {
                            // Deliver inline; exceptions from the handler are logged and swallowed.
                            try {
                                // Runs on the collector's thread, not the main thread. The
                                // try/catch keeps a throwing handler from cancelling the flow
                                // collection and dropping the later Hidden or Failed events.
                                callback.onAdRevenuePaid(captured)
                            } catch (t: Throwable) {
                                GarsavanLogger.error(
                                    TAG,
                                    "onAdRevenuePaid handler threw during NATIVE_THREAD delivery: ${t.message}",
                                    t,
                                )
                            }
                        }
                    }
                }
                is ShowEvent.Reward -> {
                    // Reward events are only forwarded for the rewarded format. An interstitial,
                    // including one swapped into a rewarded slot, never reaches onAdRewarded
                    // through this branch.
                    if (adFormatType == GarsavanAdFormatType.REWARD) {
                        mainHandler.post { callback.onAdRewarded(event.garsavanAd) }
                    }
                }
                is ShowEvent.Hidden -> {
                    val garsavanAd = event.garsavanAd
                    scope.launch { trackHidden(garsavanAd, isHoldout) }
                    // Runs before the callbacks are posted, so the loaders learn the slot is free
                    // even if a callback throws on the main thread. For a swapped interstitial
                    // both loaders are notified.
                    notifyAdConsumed(adFormatType, garsavanAd)
                    // A swapped interstitial emits no Reward event, so the rewarded callback is
                    // granted here on hide and is posted before onAdHidden, keeping the order the
                    // caller sees for a real rewarded ad.
                    if (isSwappedInterstitial(adFormatType, garsavanAd)) {
                        mainHandler.post { callback.onAdRewarded(garsavanAd) }
                    }
                    mainHandler.post { callback.onAdHidden(garsavanAd) }
                    // Ends the collection once the ad is hidden: the show session is over, so no
                    // later event from this flow is delivered to the callback.
                    currentCoroutineContext().cancel()
                }
                is ShowEvent.Failed -> {
                    val garsavanAd = event.garsavanAd
                    scope.launch { trackShowFailure(garsavanAd, adFormatType, isHoldout, event) }
                    notifyAdConsumed(adFormatType, garsavanAd)
                    mainHandler.post {
                        // Trial users get the error with adUnitId cleared, because their ad unit
                        // is chosen by the loader and not by the caller. Holdout users keep the ad
                        // unit they passed in.
                        callback.onAdShowFailed(garsavanAd, if (isHoldout) event.error else event.error.copy(adUnitId = null))
                    }
                    // A failed show ends the session the same way a hidden ad does, so the
                    // collector stops here and does not wait on the flow.
                    currentCoroutineContext().cancel()
                }
            }
        }
    }

    // ── Internal helpers ──

    /**
     * Notifies the fullscreen loader for [adFormatType] that an ad has been displayed
     * (or attempted and failed). Does nothing for holdout users.
     */
    private fun notifyAdShown(adFormatType: GarsavanAdFormatType) {
        // Holdout users are never tracked by the trial loaders, so nothing is notified for them.
        if (configRepository.isHoldout) return
        when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialAdLoader.notifyShown()
            GarsavanAdFormatType.REWARD -> rewardedAdLoader.notifyShown()
            else -> {}
        }
    }

    /**
     * Returns true when an interstitial was swapped into a rewarded slot by `swapRvInter`,
     * i.e. the requested format is REWARD while [GarsavanAdInternal.adFormat] is `INTER`.
     */
    internal fun isSwappedInterstitial(adFormatType: GarsavanAdFormatType, garsavanAd: GarsavanAdInternal): Boolean {
        // Compared case-insensitively against the string "INTER", because the served ad carries
        // its format as text rather than as the enum.
        return adFormatType == GarsavanAdFormatType.REWARD &&
                garsavanAd.adFormat.equals("INTER", ignoreCase = true)
    }

    /**
     * Notifies the loader for [adFormatType] after an ad was shown or failed
     * to show. For swapped interstitials, the [interstitialAdLoader] is
     * notified as well.
     */
    internal fun notifyAdConsumed(adFormatType: GarsavanAdFormatType, garsavanAd: GarsavanAdInternal) {
        notifyAdShown(adFormatType)
        if (isSwappedInterstitial(adFormatType, garsavanAd)) {
            interstitialAdLoader.notifyShown()
        }
    }

    // ── Mediation initialization state checking ──

    /**
     * Checks if the mediation SDK is initialized and returns an error if not.
     *
     * @param adFormatType The ad format type for error tracking.
     * @param isHoldout Whether this is a holdout user (for error tracking).
     * @return An error message if the mediation SDK is not initialized, null otherwise.
     */
    private fun checkAndHandleMediationInitializationError(
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
        trackSequentialCall: (suspend (String, String, InitOutcome?, Boolean, String) -> Unit)? = null,
        trackAdShowFailed: (suspend (String, String, InitOutcome?, Boolean) -> Unit)? = null
    ): String? {
        // Reads the current value of the state only once. A load that starts just before
        // initialization completes is still rejected, and the caller has to retry.
        val isMediationSdkInitialized = mediationInitializer.initializationState.value
        if (!isMediationSdkInitialized) {
            val error = "Mediation SDK is not initialized"
            
            // Track as error event
            scope.launch {
                reportSequentialCallError(trackSequentialCall, adFormatType, error, this@GarsavanAdsImpl, isHoldout)
            }

            // Track as show failure
            scope.launch {
                reportAdShowError(trackAdShowFailed, adFormatType, error, this@GarsavanAdsImpl, isHoldout)
            }
            
            return error
        }
        
        return null
    }

    companion object {
        private const val SEQUENTIAL_LOADING_ENABLED = false
        private const val TAG = "GarsavanAds"
    }
}
