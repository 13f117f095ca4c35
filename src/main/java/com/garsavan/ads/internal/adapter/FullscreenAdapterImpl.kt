/*
 * Picks, shows and loads interstitial and rewarded ads on top of an AdInstanceManager, which holds
 * the per-unit ad instances, and a LoadingStrategy, which drives continuous loading. A show
 * request either targets one ready unit by id or pools every ready instance of the format and then
 * rolls for a fallback ad or takes the highest CPM one. Show failures are not thrown; they come
 * back as a ShowSession whose flow emits a single Failed event. Trial loads wait on the strategy
 * under a timeout, while holdout loads create or reuse one instance for a given ad unit and load
 * it directly. configRepository.strategy is read afresh on each call.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdTypeConfig
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Implementation of [FullscreenAdapter] for interstitial and rewarded ads.
 */
internal class FullscreenAdapterImpl(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    private val adInstanceManager: AdInstanceManager,
    private val loadingStrategy: LoadingStrategy,
    private val trialLoadTimeoutMillis: Long = TRIAL_LOAD_TIMEOUT_MS,
) : FullscreenAdapter {

    companion object {
        private const val TAG = "FullscreenAdapter"
        private const val GOOGLE_NETWORK_NAME = "Google"
        /**
         * Default for trialLoadTimeoutMillis, so loadTrial waits 30 seconds before giving up.
         */
        private const val TRIAL_LOAD_TIMEOUT_MS = 30_000L
    }

    override fun configureMediationSettings(
        mediationSettings: MediationSettings,
        registeredAdUnits: AdUnitsRegistered
    ) {
        // Ids from all five formats are gathered, banner and MREC included, and fallback units are
        // dropped, so only non-fallback units get the settings below.
        val adUnitIds = listOf(
            registeredAdUnits.interstitial,
            registeredAdUnits.rewarded,
            registeredAdUnits.banner,
            registeredAdUnits.mrec,
            registeredAdUnits.appOpen,
        )
            .flatten()
            .filter { !it.isFallback }
            .map { it.adUnitId }

        // With no non-fallback units neither manager call is made.
        if (adUnitIds.isEmpty()) return

        // Each flag acts only when false; both calls receive the same id list.
        if (!mediationSettings.autoRetryHighCpm) {
            GarsavanLogger.info(TAG, "Disabling auto-retry for ${adUnitIds.size} high CPM ad units")
            adInstanceManager.configureApplovinAutoRetryForAdUnitIds(adUnitIds)
        }

        if (!mediationSettings.backToBackHighCpm) {
            GarsavanLogger.info(TAG, "Disabling back-to-back for ${adUnitIds.size} high CPM ad units")
            adInstanceManager.configureBackToBackForAdUnitIds(adUnitIds)
        }
    }

    /**
     * Uses the same pools as show(): a null id accepts any ready instance of the format, and a
     * given id accepts only that instance. There is no fallback roll here, so true does not say
     * which ad would be shown.
     */
    override fun isReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean {
        val ad = when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                if (adUnitId == null) adInstanceManager.interstitialInstances.values.firstOrNull { it.isReady }
                else adInstanceManager.interstitialInstances[adUnitId]?.takeIf { it.isReady }
            }

            GarsavanAdFormatType.REWARD -> {
                if (adUnitId == null) {
                    adInstanceManager.rewardedInstances.values.firstOrNull { it.isReady }
                        ?: if (configRepository.strategy?.configFor(adFormatType)?.swapRvInter == true) {
                            adInstanceManager.interstitialInstances.values.firstOrNull { it.isReady }
                        } else null
                } else adInstanceManager.rewardedInstances[adUnitId]?.takeIf { it.isReady }
            }

            GarsavanAdFormatType.BANNER,
            GarsavanAdFormatType.MREC -> {
                // Reaching this throws rather than returning false, so callers must route banner
                // and MREC elsewhere.
                throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }

        return ad != null
    }

    override fun show(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?
    ): ShowSession {
        // error() throws IllegalStateException, as isReady does, so these formats never yield a
        // ShowSession.
        if (adFormatType == GarsavanAdFormatType.BANNER || adFormatType == GarsavanAdFormatType.MREC) {
            error("${adFormatType.name} ads are not supported as fullscreen ads")
        }

        val selectedAd = selectAdToShow(adFormatType, adUnitId)

        // The session emits one Failed event carrying an empty ad and the requested id, which is
        // null when none was given, and it has no snapshot.
        if (selectedAd == null) {
            val errorMessage = "Show error: No loaded $adFormatType ad."
            GarsavanLogger.warn(TAG, errorMessage)
            val errorEvent = ShowEvent.Failed(GarsavanAdInternal.createEmptyGarsavanAd(), GarsavanAdError(errorMessage, adUnitId))
            return ShowSession(
                eventFlow = flowOf(errorEvent),
                servedAdSnapshot = null
            )
        }

        return try {
            val eventFlow = selectedAd.showAd(activity, placementId, customData)
            // The showing-state events are collected in a new coroutine on the adapter's scope, so
            // show() returns without waiting for the ad to appear.
            emitShowingState(eventFlow)
            ShowSession(
                eventFlow = eventFlow,
                servedAdSnapshot = selectedAd.toServedAdSnapshot()
            )
        } catch (e: Exception) {
            // Any exception from showAd or the snapshot becomes the same single-event failure
            // session, with the exception message or a generic text when it has none.
            GarsavanLogger.error(TAG, "Unexpected error showing $adFormatType: ${e.message}")
            val errorEvent = ShowEvent.Failed(GarsavanAdInternal.createEmptyGarsavanAd(), GarsavanAdError(message = e.message ?: "Unexpected show error", adUnitId))
            ShowSession(
                eventFlow = flowOf(errorEvent),
                servedAdSnapshot = null
            )
        }
    }

    override fun setExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: String?
    ) {
        adInstanceManager.setExtraParameter(adFormatType, adUnitId, key, value)
    }

    override fun setLocalExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: Any?
    ) {
        adInstanceManager.setLocalExtraParameter(adFormatType, adUnitId, key, value)
    }

    // --- Sequential loading methods ---

    override suspend fun loadTrial(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (ad: GarsavanAdInternal, adFormatType: GarsavanAdFormatType, isHoldout: Boolean, message: String?) -> Unit,
        trackCooldownSkip: (adUnitId: String, format: String, requestId: String, overrideBidFloor: Double?) -> Unit
    ): FullscreenAd {
        // Loading is started and then awaited in the same call, for at most trialLoadTimeoutMillis:
        // with no loaded ad by then the load fails with a load error of the format's instances, and
        // the continuous loading goes on.
        loadingStrategy.startLoading(adFormatType, publisherAdUnitId, trackAdSequentialCall, trackCooldownSkip)
        // withTimeoutOrNull returns null instead of throwing, so a timeout falls through to the
        // error lookup below; with the default, no ad after 30_000 ms gives null.
        val loadedAd = withTimeoutOrNull(trialLoadTimeoutMillis) { loadingStrategy.awaitLoadedAd(adFormatType) }
        if (loadedAd != null) return loadedAd
        // Any format other than REWARD reads the interstitial instances, and only the first
        // recorded load error is reported.
        val instances = if (adFormatType == GarsavanAdFormatType.REWARD) adInstanceManager.rewardedInstances else adInstanceManager.interstitialInstances
        val loadError = instances.values.firstNotNullOfOrNull { it.loadError }
        throw if (loadError != null) FullscreenAdapter.AdLoadFailedException(loadError) else FullscreenAdapter.noAdAvailableException
    }

    override suspend fun loadHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: AdUnit,
        requestId: String,
        trackAdSequentialCall: (ad: GarsavanAdInternal, adFormatType: GarsavanAdFormatType, isHoldout: Boolean, message: String?) -> Unit
    ): Result<GarsavanAdInternal> {
        // A fixed loading-strategy name tags holdout loads apart from trial loads.
        val loadingStrategyName = "holdout"
        // Create ad instance from the holdout's ad unit
        val instances = adInstanceManager.createOrGetAdInstance(
            listOf(adUnit),
            adFormatType,
            adFormatType,
            loadingStrategyName
        )

        if (instances == null) {
            return Result.failure(FullscreenAdapter.noAdAvailableException)
        }

        val ad = instances.first()

        // A ready instance is returned as is, with no load, no bid floor update and no new load
        // id.
        if (ad.isReady) {
            GarsavanLogger.info(TAG, "Holdout ad already ready: ${ad.adUnitId}")
            return Result.success(ad)
        }

        GarsavanLogger.info(TAG, "Starting holdout load for: ${ad.adUnitId}")
        // The caller's override (or none) applies to this load only, as on the trial path.
        ad.updateBidFloor(adUnit.bidFloor, adUnit.overrideBidFloor)
        // A fresh load id for each attempt, passed with isHoldout = true, which matches the
        // isHoldout flag given to trackAdSequentialCall.
        val adLoadId = adInstanceManager.newAdLoadId()

        val loadedAd = adInstanceManager.startLoadingAd(
            adFormatType = adFormatType,
            placementFormatType = adFormatType,
            ad = ad,
            isHoldout = true,
            adLoadId = adLoadId,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall
        )

        // On a null result the instance's own loadError becomes the failure, or else the shared
        // noAdAvailableException.
        return if (loadedAd != null) {
            Result.success(loadedAd)
        } else {
            val loadError = ad.loadError
            val fallbackError = if (loadError != null) {
                FullscreenAdapter.AdLoadFailedException(loadError)
            } else {
                FullscreenAdapter.noAdAvailableException
            }
            Result.failure(fallbackError)
        }
    }

    override fun notifyShown(adFormatType: GarsavanAdFormatType) {
        loadingStrategy.onAdShown(adFormatType)
    }

    /**
     * A plain lookup by id with no readiness check; callers apply isReady themselves.
     */
    private fun getAdInstance(adFormatType: GarsavanAdFormatType, adUnitId: String): FullscreenAd? {
        return when (adFormatType) {
            GarsavanAdFormatType.INTER -> adInstanceManager.interstitialInstances[adUnitId]
            GarsavanAdFormatType.REWARD -> adInstanceManager.rewardedInstances[adUnitId]
            GarsavanAdFormatType.BANNER,
            GarsavanAdFormatType.MREC -> null
        }
    }

    private fun emitShowingState(show: Flow<ShowEvent>) {
        scope.launch { show.emitShowingStateEvents() }
    }

    private fun selectAdToShow(adFormatType: GarsavanAdFormatType, adUnitId: String?): FullscreenAd? {
        // An explicit id bypasses pooling, the swap and the fallback roll, and the named instance
        // is returned only if it is ready.
        return if (adUnitId != null) {
            getAdInstance(adFormatType, adUnitId)?.takeIf { it.isReady }
        } else {
            selectBestAvailable(adFormatType)
        }
    }

    private fun selectBestAvailable(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        val pool = when (adFormatType) {
            GarsavanAdFormatType.INTER -> adInstanceManager.interstitialInstances.values.filter { it.isReady }
            GarsavanAdFormatType.REWARD -> adInstanceManager.rewardedInstances.values.filter { it.isReady }
            GarsavanAdFormatType.BANNER,
            GarsavanAdFormatType.MREC -> return null
        }

        // swapRvInter: add interstitial ads to the rewarded pool
        val strategy = configRepository.strategy
        val adTypeConfig = strategy?.configFor(adFormatType)
        // For example, 2 ready rewarded and 1 ready interstitial with swapRvInter set give a pool
        // of 3, so an interstitial can serve a rewarded request.
        val effectivePool = if (adFormatType == GarsavanAdFormatType.REWARD && adTypeConfig?.swapRvInter == true) {
            val interAds = adInstanceManager.interstitialInstances.values.filter { it.isReady }
            GarsavanLogger.info(TAG, "swapRvInter: adding ${interAds.size} interstitial ads to rewarded pool")
            pool + interAds
        } else {
            pool
        }

        if (shouldShowFallback(adFormatType, effectivePool)) {
            // This lookup finds an element because shouldShowFallback returned true only after
            // finding a ready fallback in this same pool.
            val fallbackAd = effectivePool.first { it.isFallback }
            GarsavanLogger.info(TAG, "Fallback ad selected for $adFormatType: ${fallbackAd.adUnitId}")
            return fallbackAd
        } else {
            // The result is nullable, and null reaches show() as the no-loaded-ad failure.
            val best = adInstanceManager.findHighestCpmAd(adFormatType, effectivePool)
            GarsavanLogger.info(TAG, "Highest CPM ad selected for $adFormatType: ${best?.adUnitId ?: "none"}")
            return best
        }
    }

    /**
     * Shows the fallback (Google) loaded ad with probability of [AdTypeConfig.lowCpmShowPercentage].
     * When the fallback network is not Google, [AdTypeConfig.lowCpmShowPercentage] is not respected
     */
    private fun shouldShowFallback(adFormatType: GarsavanAdFormatType, loadedAds: Collection<FullscreenAd>): Boolean {
        // Only the first ready fallback is checked, and without one no roll happens.
        val fallbackReady = loadedAds.firstOrNull { it.isFallback && it.isReady } ?: return false
        // A null network name counts as no match; otherwise the test is a case-insensitive
        // substring match against GOOGLE_NETWORK_NAME.
        if (fallbackReady.networkName?.contains(GOOGLE_NETWORK_NAME, ignoreCase = true) != true) {
            return false
        }
        val strategy = configRepository.strategy
        val adTypeConfig = strategy?.configFor(adFormatType)
        // A missing strategy or format config gives 0, so the fallback is not chosen.
        val percentage = adTypeConfig?.lowCpmShowPercentage ?: 0f
        if (percentage <= 0f) return false
        // nextFloat is uniform in [0, 1), so the percentage acts as a fraction: 0.25 picks the
        // fallback on about a quarter of calls, and 1 or more always picks it.
        val roll = Random.nextFloat()
        val showFallback = roll < percentage
        GarsavanLogger.info(TAG, "Die roll for $adFormatType: percentage=$percentage, roll=$roll, showFallback=$showFallback")
        return showFallback
    }
}
