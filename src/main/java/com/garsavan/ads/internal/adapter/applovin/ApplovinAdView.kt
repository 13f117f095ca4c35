/*
 * Wraps a MaxAdView. Its callbacks turn each MaxAd into an ad carrying the tracker's requestId and
 * this view's format name, send the event through the tracker and then forward to the app's
 * listener. loadId and loadConsent stamp the load in flight; finishLoad hands them to the result
 * and restamps. A fill moves them into servedId and servedConsent, which clicks, expand and
 * collapse, revenue and review events then use.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.internal.service.UniqueIdGenerator

/**
 * A MAX banner or MREC ([MaxAdView]). Each load gets its own adLoadId and consent stamp, also the
 * loads MAX starts itself on auto-refresh; the ad on screen keeps those of the load that served it.
 */
internal class ApplovinAdView(
    context: Context,
    override val adUnitId: String,
    private val adFormatType: GarsavanAdFormatType,
    isAdaptiveBannerEnabled: Boolean,
    private val tracker: AdViewEventTracker,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val consentSnapshotProvider: () -> ConsentSnapshot,
    reviewReporter: AppLovinAdReviewReporter?,
) : GarsavanAdView {
    /**
     * MREC maps to MaxAdFormat.MREC; every other format type maps to BANNER.
     */
    private val adView = MaxAdView(
        adUnitId,
        if (adFormatType == GarsavanAdFormatType.MREC) MaxAdFormat.MREC else MaxAdFormat.BANNER,
        context,
    )
    override val view: View get() = adView

    @Volatile private var listener: GarsavanAdsAdViewCallback? = null
    /**
     * Stamped at construction, so a load started before any load() call still has an id and
     * consent.
     */
    @Volatile private var loadId = uniqueIdGenerator()
    @Volatile private var loadConsent = consentSnapshotProvider()
    /**
     * Null until the first fill, so a click or revenue before then carries no adLoadId.
     */
    @Volatile private var servedId: String? = null
    @Volatile private var servedConsent: ConsentSnapshot? = null

    /**
     * The format is this view's own, not the one MAX reports.
     */
    private fun MaxAd.toAd(adLoadId: String?): GarsavanAdInternal =
        toGarsavanAdInternal(tracker.requestId, adLoadId, adFormat = adFormatType.name)

    /** Ends the load in flight: its stamps go to the caller, the next load gets fresh ones. */
    private fun finishLoad(): Pair<String, ConsentSnapshot> = (loadId to loadConsent).also { stampLoad() }

    private fun stampLoad() {
        loadId = uniqueIdGenerator()
        loadConsent = consentSnapshotProvider()
    }

    init {
        if (isAdaptiveBannerEnabled) adView.setExtraParameter("adaptive_banner", "true")
        adView.setListener(object : MaxAdViewAdListener {
            override fun onAdLoaded(maxAd: MaxAd) {
                // The fill's stamps become the served ones, so later events on this ad keep them
                // even after newer loads are stamped.
                val (id, consent) = finishLoad()
                servedId = id
                servedConsent = consent
                val ad = maxAd.toAd(id)
                tracker.trackLoad(adUnitId, id, ad, null, consent)
                listener?.onAdLoaded(ad)
            }

            // A failed load also uses up its stamps but leaves servedId alone, so the ad still on
            // screen keeps its ids. Here adUnitId is the callback parameter, not the property.
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                val (id, consent) = finishLoad()
                val garsavanError = error.toGarsavanAdError(adUnitId)
                tracker.trackLoad(adUnitId, id, null, garsavanError, consent)
                listener?.onAdLoadFailed(garsavanError)
            }

            override fun onAdClicked(maxAd: MaxAd) {
                val ad = maxAd.toAd(servedId)
                tracker.trackClick(ad)
                listener?.onAdClicked(ad)
            }

            override fun onAdExpanded(maxAd: MaxAd) {
                listener?.onAdExpanded(maxAd.toAd(servedId))
            }

            override fun onAdCollapsed(maxAd: MaxAd) {
                listener?.onAdCollapsed(maxAd.toAd(servedId))
            }

            // MAX calls these for fullscreen ads only.
            override fun onAdDisplayed(maxAd: MaxAd) = Unit
            override fun onAdHidden(maxAd: MaxAd) = Unit
            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) = Unit
        })
        // Revenue before any fill has no servedConsent and falls back to a snapshot taken now.
        adView.setRevenueListener { maxAd ->
            val ad = maxAd.toAd(servedId)
            tracker.trackRevenue(ad, servedConsent ?: consentSnapshotProvider())
            listener?.onAdRevenuePaid(ad)
        }
        // Without a reporter no review listener is installed, so no review events are sent.
        reviewReporter?.let { reporter ->
            adView.setAdReviewListener { creativeId, maxAd -> reporter.report(creativeId, maxAd.toAd(servedId)) }
        }
    }

    override fun setListener(listener: GarsavanAdsAdViewCallback?) {
        this.listener = listener
    }

    /**
     * Restamps before loadAd, so a manual load gets fresh values. For example, a fill on id1
     * restamps to id2, then load() restamps to id3 and id2 is never used.
     */
    override fun load() {
        stampLoad()
        adView.loadAd()
    }

    /**
     * These delegate straight to the MaxAdView with no tracking.
     */
    override fun startAutoRefresh() = adView.startAutoRefresh()
    override fun stopAutoRefresh() = adView.stopAutoRefresh()
    override fun destroy() = adView.destroy()
    override fun setPlacement(placement: String?) = adView.setPlacement(placement)
    override fun setCustomData(customData: String?) = adView.setCustomData(customData)
    override fun setExtraParameter(key: String, value: String?) = adView.setExtraParameter(key, value)
    override fun setLocalExtraParameter(key: String, value: Any?) = adView.setLocalExtraParameter(key, value)
    override fun setBackgroundColor(color: Int) = adView.setBackgroundColor(color)
}
