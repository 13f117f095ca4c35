/*
 * Loads fullscreen ads of one format through a FullscreenAdapter and turns the outcome into a
 * LoadEvent. It also logs analytics events on the side. The adapter is given two private tracking
 * methods as callbacks and calls them during a load. Each callback reads config, consent and
 * country-code values right away, then logs through EventRepository in a coroutine launched on the
 * shared scope. Logging never blocks the load path.
 */
package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.toGarsavanAd
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.repository.logBidRequestSkippedDueToCooldown
import com.garsavan.ads.internal.repository.logBidResponseEvent
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Unified loader for fullscreen ad formats (Interstitial, Rewarded).
 *
 * Delegates loading to the client's adapter via [FullscreenAdapter].
 */
internal class FullscreenAdLoader(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
    private val fullscreenAdapter: FullscreenAdapter,
    private val adFormatType: GarsavanAdFormatType,
    private val mediatorCountryCodeProvider: () -> String,
    private val mediatorName: String,
    private val configRepository: ConfigRepository,
    private val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
) {
    // The adapter returns the ad directly rather than a Result, so this always yields Success when
    // it returns. It passes both the per-attempt tracker and the cooldown-skip tracker.
    suspend fun loadTrial(publisherAdUnitId: String?): LoadEvent {
        val ad = fullscreenAdapter.loadTrial(
            adFormatType = adFormatType,
            publisherAdUnitId = publisherAdUnitId,
            trackAdSequentialCall = ::trackAdSequentialCall,
            trackCooldownSkip = ::trackCooldownSkip,
        )
        GarsavanLogger.info(TAG, "Ad loaded for $adFormatType: ${ad.adUnitId}")
        return LoadEvent.Success(ad.toGarsavanAd())
    }

    // Holdout loads pass no cooldown callback, so they never log a cooldown skip. The caller's
    // bid-floor override (null for none) goes with the ad unit.
    suspend fun loadHoldout(adUnitId: String, requestId: String, overrideBidFloor: Double? = null): LoadEvent {
        val result = fullscreenAdapter.loadHoldout(
            adFormatType = adFormatType,
            adUnit = AdUnit(adUnitId = adUnitId, overrideBidFloor = overrideBidFloor),
            requestId = requestId,
            trackAdSequentialCall = ::trackAdSequentialCall,
        )
        // Any failure becomes NoFill. An AdLoadFailedException keeps its own error. Any other
        // exception gets a new GarsavanAdError from its message, or "Unknown error" when the
        // message is null, tagged with the requested adUnitId.
        return result.fold(
            onSuccess = { LoadEvent.Success(it.toGarsavanAd()) },
            onFailure = { exception ->
                val error =
                    (exception as? FullscreenAdapter.AdLoadFailedException)?.error
                        ?: GarsavanAdError(exception.message ?: "Unknown error", adUnitId)
                LoadEvent.NoFill(error)
            },
        )
    }

    /**
     * Notifies the adapter that an ad has been shown.
     * Call this when the ad is displayed to the user.
     */
    fun notifyShown() {
        // This sends the loader's own format type, so one loader instance only ever reports shows
        // for its format.
        fullscreenAdapter.notifyShown(adFormatType)
    }

    // The adapter calls this for each load attempt, in both trial and holdout loads. isHoldout
    // records which path the attempt came from.
    private fun trackAdSequentialCall(
        ad: GarsavanAdInternal,
        placementFormat: GarsavanAdFormatType,
        isHoldout: Boolean,
        loadFailMessage: String?,
    ) {
        // overrideBidFloor and isFallback stay null unless the ad is a FullscreenAd. Consent comes
        // from the ad's own snapshot when there is one, otherwise from the provider.
        val fullscreenAd = ad as? FullscreenAd
        val requestId = ad.requestId
        val adLoadId = ad.adLoadId
        val placementTag = ad.placementTag
        val adFormat = ad.adFormat
        val adSource = ad.networkName
        val cpmFloorAdUnitId = ad.adUnitId
        val winningBidValue = ad.revenue
        val creativeId = ad.creativeId
        val latencyMillis = ad.latency
        val overrideBidFloor = fullscreenAd?.overrideBidFloor
        val isFallback = fullscreenAd?.isFallback
        val consent = fullscreenAd?.consentSnapshot ?: consentSnapshotProvider()
        // The init outcome and country code are read here, before the launch, so the event shows
        // state at attempt time rather than when the coroutine runs.
        val initOutcome = configRepository.initOutcome
        val mediatorCountryCode = mediatorCountryCodeProvider()

        // This is fire-and-forget: the adapter's load goes on without waiting for the event to be
        // written.
        scope.launch {
            // A null or blank fail message counts as filled. For example, "" gives isFilled true
            // and unfilledReason "", while "timeout" gives false and "timeout".
            eventRepository.logBidResponseEvent(
                requestId = requestId,
                adLoadId = adLoadId,
                placementTag = placementTag,
                adFormat = adFormat,
                adSource = adSource,
                cpmFloorAdUnitId = cpmFloorAdUnitId,
                isFilled = loadFailMessage == null || loadFailMessage.isBlank(),
                unfilledReason = loadFailMessage,
                winningBidValue = winningBidValue,
                creativeId = creativeId,
                isHoldout = isHoldout,
                initOutcome = initOutcome,
                latencyMillis = latencyMillis,
                placementFormat = placementFormat.name,
                mediatorCountryCode = mediatorCountryCode,
                mediator = mediatorName,
                consent = consent,
                overrideBidFloor = overrideBidFloor,
                isFallback = isFallback,
            )
        }
    }

    // The adapter invokes this only from loadTrial. No ad exists here, so consent always comes
    // from the provider.
    private fun trackCooldownSkip(
        adUnitId: String,
        adFormat: String,
        requestId: String,
        overrideBidFloor: Double?,
    ) {
        val mediatorCountryCode = mediatorCountryCodeProvider()
        val initOutcome = configRepository.initOutcome
        val consent = consentSnapshotProvider()

        scope.launch {
            eventRepository.logBidRequestSkippedDueToCooldown(
                requestId = requestId,
                adUnitId = adUnitId,
                adFormat = adFormat,
                mediator = mediatorName,
                mediatorCountryCode = mediatorCountryCode,
                initOutcome = initOutcome,
                consent = consent,
                overrideBidFloor = overrideBidFloor,
            )
        }
    }

    companion object {
        /**
         * This is the tag used for the success log in loadTrial.
         */
        private const val TAG = "AdLoader"
    }
}
