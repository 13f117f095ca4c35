/*
 * Wraps one LevelPlay banner or MREC for the app. Each load() stamps a fresh load id and consent
 * snapshot, then builds the banner the first time or reloads the existing one. Both listener
 * objects report every SDK callback to the tracker first, then forward it to the app's callback,
 * and each ad they build is tagged with the current load id. The auto-refresh choice is kept in a
 * flag, so a banner built later starts in the state the app last asked for. destroy() unregisters
 * the process-wide impression listener and drops the banner, so a later load() builds a new one.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

/**
 * A LevelPlay banner or MREC. LevelPlay takes the placement only in the banner's config, so the
 * [LevelPlayBannerAdView] is built at the first load inside [view]; a placement set later is not
 * applied. Revenue comes from LevelPlay's impression listener, filtered to this ad unit.
 */
internal class LevelPlayAdView(
    private val context: Context,
    override val adUnitId: String,
    private val adFormatType: GarsavanAdFormatType,
    private val tracker: AdViewEventTracker,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val consentSnapshotProvider: () -> ConsentSnapshot,
) : GarsavanAdView {
    /**
     * The container exists from construction, so the app can place [view] in its layout before any
     * banner has been created.
     */
    private val container = FrameLayout(context)
    override val view: View get() = container

    private var bannerView: LevelPlayBannerAdView? = null
    private var placement: String? = null
    /**
     * Remembered so that a banner created after stopAutoRefresh() is paused as soon as it is
     * built.
     */
    private var refreshPaused = false

    @Volatile private var listener: GarsavanAdsAdViewCallback? = null
    /**
     * Only the latest load's id is kept: a callback that arrives late from an earlier load is
     * tagged with the newer id.
     */
    @Volatile private var loadId: String? = null
    /**
     * Null until the first load(); consent() then falls back to the live provider.
     */
    @Volatile private var loadConsent: ConsentSnapshot? = null

    private val bannerListener = object : LevelPlayBannerAdViewListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            // The request id comes from the tracker, while the load id and format come from this
            // view.
            val ad = adInfo.toGarsavanAdInternal(tracker.requestId, loadId, adUnitId, adFormatType.name)
            // A fill is tracked with a null error; a failure (below) is tracked with a null ad.
            tracker.trackLoad(adUnitId, loadId, ad, null, consent())
            listener?.onAdLoaded(ad)
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            val garsavanError = error.toGarsavanAdError(adUnitId)
            tracker.trackLoad(adUnitId, loadId, null, garsavanError, consent())
            listener?.onAdLoadFailed(garsavanError)
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            val ad = adInfo.toGarsavanAdInternal(tracker.requestId, loadId, adUnitId, adFormatType.name)
            tracker.trackClick(ad)
            listener?.onAdClicked(ad)
        }

        override fun onAdExpanded(adInfo: LevelPlayAdInfo) {
            listener?.onAdExpanded(adInfo.toGarsavanAdInternal(tracker.requestId, loadId, adUnitId, adFormatType.name))
        }

        override fun onAdCollapsed(adInfo: LevelPlayAdInfo) {
            listener?.onAdCollapsed(adInfo.toGarsavanAdInternal(tracker.requestId, loadId, adUnitId, adFormatType.name))
        }
    }

    private val impressionListener = object : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // LevelPlay.addImpressionDataListener registers this listener for the whole process,
            // so it receives impressions from every ad unit; those of other units are ignored
            // here.
            if (impressionData.mediationAdUnitId != adUnitId) return
            val ad = impressionData.toGarsavanAdInternal(tracker.requestId, loadId, adUnitId, adFormatType.name)
            tracker.trackRevenue(ad, consent())
            listener?.onAdRevenuePaid(ad)
        }
    }

    /**
     * Events use the consent captured at load time. Before any load they use whatever the provider
     * reports right now.
     */
    private fun consent() = loadConsent ?: consentSnapshotProvider()

    override fun setListener(listener: GarsavanAdsAdViewCallback?) {
        this.listener = listener
    }

    override fun load() {
        loadId = uniqueIdGenerator()
        loadConsent = consentSnapshotProvider()
        // The banner is created once and then reused; later loads call loadAd() on the same view.
        val banner = bannerView ?: createBanner().also { bannerView = it }
        banner.loadAd()
    }

    private fun createBanner(): LevelPlayBannerAdView {
        // MREC always gets the fixed medium-rectangle size. Other formats try an adaptive size for
        // this context and fall back to BANNER when createAdaptiveAdSize returns null.
        val size = if (adFormatType == GarsavanAdFormatType.MREC) LevelPlayAdSize.MEDIUM_RECTANGLE else LevelPlayAdSize.createAdaptiveAdSize(context) ?: LevelPlayAdSize.BANNER
        // The placement is added to the config only when one was set; the config is fixed once the
        // banner is built.
        val config = LevelPlayBannerAdView.Config.Builder().setAdSize(size)
            .apply { placement?.let { setPlacementName(it) } }
            .build()
        return LevelPlayBannerAdView(context, adUnitId, config).also {
            it.setBannerListener(bannerListener)
            // Applies an earlier stopAutoRefresh() before the first loadAd().
            if (refreshPaused) it.pauseAutoRefresh()
            // The banner fills the container the app already holds.
            container.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Registered each time a banner is created; destroy() removes it.
            LevelPlay.addImpressionDataListener(impressionListener)
        }
    }

    /**
     * The flag is set even with no banner yet, so a banner created later follows it.
     */
    override fun startAutoRefresh() {
        refreshPaused = false
        bannerView?.resumeAutoRefresh()
    }

    override fun stopAutoRefresh() {
        refreshPaused = true
        bannerView?.pauseAutoRefresh()
    }

    override fun destroy() {
        // The impression listener is removed first, so no revenue is reported once destroy has
        // begun.
        LevelPlay.removeImpressionDataListener(impressionListener)
        bannerView?.destroy()
        // Clearing the reference makes the next load() build and attach a new banner.
        bannerView = null
    }

    override fun setPlacement(placement: String?) {
        // The value is still stored; createBanner() will use it only if a new banner is built
        // after destroy().
        if (bannerView != null) GarsavanLogger.warn(TAG, "setPlacement after the first load is not applied on LevelPlay ($adUnitId)")
        this.placement = placement
    }

    /**
     * These three setters forward nothing to LevelPlay; they only log a warning.
     */
    override fun setCustomData(customData: String?) = drop("setCustomData")
    override fun setExtraParameter(key: String, value: String?) = drop("setExtraParameter '$key'")
    override fun setLocalExtraParameter(key: String, value: Any?) = drop("setLocalExtraParameter '$key'")

    /**
     * The color is set on the container, not on the banner, so it also shows before a banner
     * exists.
     */
    override fun setBackgroundColor(color: Int) = container.setBackgroundColor(color)

    private fun drop(what: String) = GarsavanLogger.warn(TAG, "$what is not supported on LevelPlay; dropped for $adUnitId")

    companion object {
        private const val TAG = "LevelPlayAdView"
    }
}
