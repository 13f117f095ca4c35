/*
 * Turns banner and MREC load, click and revenue callbacks into backend events. Each track method
 * reads holdout, init outcome and, where needed, country on the calling thread, then launches the
 * repository call in scope so the callback does not wait for the write. The requestId is fixed for
 * the tracker, while adLoadId and consent come from the caller per load. The format name, such as
 * "BANNER", fills both the format and the placement format fields.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.logAdClickedEvent
import com.garsavan.ads.internal.repository.logBidResponseEvent
import com.garsavan.ads.internal.repository.logEstimatedAdRevenueEvent
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends the events of one banner or MREC view: a bid response per load, clicks and revenue. The
 * providers are read when an event fires; the event is queued in [scope].
 */
internal class AdViewEventTracker(
    private val eventRepository: EventRepository,
    private val scope: CoroutineScope,
    val requestId: String,
    private val initOutcomeProvider: () -> InitOutcome?,
    private val isHoldoutProvider: () -> Boolean,
    private val adFormat: GarsavanAdFormatType,
    private val countryCodeProvider: () -> String,
    private val mediatorName: String,
) {
    /** A filled load passes its [ad], an unfilled one its [error]. */
    fun trackLoad(adUnitId: String, adLoadId: String?, ad: GarsavanAdInternal?, error: GarsavanAdError?, consent: ConsentSnapshot) {
        // Read before launch, so the event carries the values from callback time rather than from
        // whenever the coroutine runs.
        val isHoldout = isHoldoutProvider()
        val initOutcome = initOutcomeProvider()
        val countryCode = countryCodeProvider()
        scope.launch {
            // isFilled follows only from ad being non-null, so a call with both ad and error null
            // counts as unfilled with no reason. Latency is the ad's when filled, otherwise the
            // error's requestLatencyMillis, and either may be null.
            eventRepository.logBidResponseEvent(
                requestId = requestId,
                adLoadId = adLoadId,
                placementTag = ad?.placementTag,
                adFormat = adFormat.name,
                adSource = ad?.networkName,
                cpmFloorAdUnitId = adUnitId,
                isFilled = ad != null,
                unfilledReason = error?.message,
                winningBidValue = ad?.revenue,
                creativeId = ad?.creativeId,
                isHoldout = isHoldout,
                initOutcome = initOutcome,
                latencyMillis = ad?.latency ?: error?.requestLatencyMillis,
                placementFormat = adFormat.name,
                mediatorCountryCode = countryCode,
                mediator = mediatorName,
                consent = consent,
            )
        }
    }

    /**
     * The ids come from the ad, but the format comes from the tracker rather than ad.adFormat;
     * clicks carry no consent or country.
     */
    fun trackClick(ad: GarsavanAdInternal) {
        val isHoldout = isHoldoutProvider()
        val initOutcome = initOutcomeProvider()
        scope.launch {
            eventRepository.logAdClickedEvent(
                ad.requestId, ad.adLoadId, ad.placementTag, ad.adUnitId, adFormat.name, ad.networkName, ad.creativeId,
                isHoldout, initOutcome,
            )
        }
    }

    /**
     * Consent is the caller's; the ad view passes the snapshot of the load that served the ad.
     */
    fun trackRevenue(ad: GarsavanAdInternal, consent: ConsentSnapshot) {
        val isHoldout = isHoldoutProvider()
        val initOutcome = initOutcomeProvider()
        val countryCode = countryCodeProvider()
        scope.launch {
            eventRepository.logEstimatedAdRevenueEvent(
                ad.requestId, ad.adLoadId, ad.placementTag, ad.adUnitId, adFormat.name, ad.networkName, ad.revenue,
                ad.creativeId, isHoldout, initOutcome, adFormat.name, countryCode, mediatorName, consent,
            )
        }
    }
}
