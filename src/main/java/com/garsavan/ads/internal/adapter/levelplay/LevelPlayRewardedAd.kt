/*
 * Adapts a LevelPlay rewarded ad to the FullscreenAd contract. loadAd clears per-load state, asks
 * the SDK to load, then suspends until the SDK listener writes a result into _loadState. showAd
 * registers an impression listener, clears the replayed show event and starts the SDK show. Later
 * SDK callbacks record the latest ad info or error in volatile fields, which the getters read, and
 * hand each event to a coroutine handler on the shared scope. destroy unregisters the impression
 * listener and cancels that scope.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.app.Activity
import android.content.Context
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class LevelPlayRewardedAd(
    private val context: Context,
    override val adUnitId: String,
    override var bidFloor: Double,
    override var overrideBidFloor: Double? = null,
    override val isFallback: Boolean = false,
    // Given the override bid floor in effect when the ad is built.
    private val adProvider: (Double?) -> com.unity3d.mediation.rewarded.LevelPlayRewardedAd = { floor ->
        if (floor != null) {
            // With a non-null floor, for example 2.5, the SDK ad is built with a config whose bid
            // floor is 2.5; with null, the plain constructor is used.
            val config = com.unity3d.mediation.rewarded.LevelPlayRewardedAd.Config.Builder()
                .setBidFloor(floor)
                .build()
            com.unity3d.mediation.rewarded.LevelPlayRewardedAd(adUnitId, config)
        } else {
            com.unity3d.mediation.rewarded.LevelPlayRewardedAd(adUnitId)
        }
    },
    private val onCountryReceived: ((String) -> Unit)? = null,
    private val addImpressionListener: (LevelPlayImpressionDataListener) -> Unit = {},
    private val removeImpressionListener: (LevelPlayImpressionDataListener) -> Unit = {}
) : FullscreenAd {

    companion object {
        private const val TAG = "LevelPlayRewardedAd"
    }

    @Volatile
    override var consentSnapshot: ConsentSnapshot? = null

    override val revenue: Double? get() = adInfo?.revenue

    override val networkName: String? get() = adInfo?.adNetwork

    override val waterfallInfo: GarsavanAdWaterfallInfo? = null

    override val adFormat: String get() = adFormatType.name

    override val creativeId: String? get() = adInfo?.creativeId

    // A blank precision such as "" or "  " is reported as null rather than as an empty value.
    override val revenuePrecision: String? get() = adInfo?.precision?.takeIf { it.isNotBlank() }

    override val latency: Long? = null

    // This reads the lazy rewardedAd, so checking readiness creates the SDK ad and attaches its
    // listener if that has not happened yet.
    override val isReady: Boolean get() = rewardedAd.isAdReady()

    override val loadErrorMsg: String? get() = levelPlayLoadError?.errorMessage

    override val loadError: GarsavanAdError?
        get() = levelPlayLoadError?.toGarsavanAdError(adUnitId)

    override val showErrorMsg: String? get() = showError?.errorMessage

    override val requestId: String? get() = _requestId

    override val adLoadId: String? get() = _adLoadId

    override val placementTag: String? get() = null

    override val networkPlacement: String? get() = null

    private val adFormatType: GarsavanAdFormatType = GarsavanAdFormatType.REWARD

    @Volatile
    private var adInfo: LevelPlayAdInfo? = null

    @Volatile
    private var levelPlayLoadError: LevelPlayAdError? = null

    @Volatile
    private var showError: LevelPlayAdError? = null

    // Replays the last event, which showAd clears first, so a collector that subscribes after the
    // show started still sees a failure reported before then.
    internal val showFlow = MutableSharedFlow<ShowEvent>(replay = 1)

    // The SDK callbacks and the impression listener launch their handlers on this scope; once
    // destroy cancels it, later launches do not run.
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    // Null means no result for the current load; true means loaded and false means failed.
    private val _loadState = MutableStateFlow<Boolean?>(null)

    // Nothing in this class updates this, so it stays at 0.
    override val invalidationCount: StateFlow<Int> = MutableStateFlow(0).asStateFlow()

    // Starts empty and is replaced by the value passed to each loadAd call.
    internal var _requestId: String? = ""

    internal var _adLoadId: String? = ""

    // Only the fields change. An SDK ad that already exists keeps the floor it was built with.
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    // Built on first access using the override floor in effect at that moment, so later floor
    // updates do not reach this instance.
    private val rewardedAd by lazy {
        adProvider(overrideBidFloor).apply {
            setListener(createListener())
        }
    }

    override suspend fun loadAd(adLoadId: String?, requestId: String): Boolean {
        // Resetting before loading keeps first() below from returning the previous load's result.
        // A result set while the SDK load call is still running stays in the StateFlow, so it is
        // still seen.
        _loadState.value = null
        adInfo = null
        levelPlayLoadError = null
        showError = null
        _requestId = requestId
        _adLoadId = adLoadId
        // If the listener never reports, the call below suspends until the caller's coroutine is
        // cancelled.
        rewardedAd.loadAd()
        // Suspends until the listener reports a load result.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        // Registered before the show starts so the impression is caught. It is removed on the
        // first matching impression, on close, or on destroy.
        addImpressionListener(impressionDataListener)
        // Drops the event replayed from an earlier show so a new collector does not see it as this
        // show's result.
        showFlow.resetReplayCache()
        rewardedAd.showAd(activity, placementId)
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        removeImpressionListener(impressionDataListener)
        scope.cancel()
    }

    private val impressionDataListener = object : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // The listener may also receive impressions for other ad units; only this ad unit's
            // impression is handled, once, before the listener removes itself.
            if (impressionData.mediationAdUnitId != adUnitId) return
            removeImpressionListener(this)
            scope.launch {
                onImpressionSuccessCoroutine(this@LevelPlayRewardedAd, impressionData)
            }
        }
    }

    // LevelPlay gets no extra parameters from this adapter; the key is logged as dropped.
    override fun setExtraParameter(key: String, value: String?) {
        GarsavanLogger.warn(TAG, "setExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId")
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        GarsavanLogger.warn(TAG, "setLocalExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId")
    }

    private fun createListener() = object : LevelPlayRewardedAdListener {
        override fun onAdLoaded(info: LevelPlayAdInfo) {
            adInfo = info
            // Passes the loaded info and the optional country callback to notifyCountry before the
            // load result is published.
            info.notifyCountry(onCountryReceived)
            _loadState.value = true
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            levelPlayLoadError = error
            _loadState.value = false
        }

        override fun onAdDisplayed(info: LevelPlayAdInfo) {
            adInfo = info
            scope.launch { onAdDisplayedCoroutine(this@LevelPlayRewardedAd, info) }
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) {
            this@LevelPlayRewardedAd.showError = error
            scope.launch { onAdDisplayFailedCoroutine(this@LevelPlayRewardedAd, info, error) }
        }

        override fun onAdClicked(info: LevelPlayAdInfo) {
            scope.launch { onAdClickedCoroutine(this@LevelPlayRewardedAd, info) }
        }

        override fun onAdRewarded(reward: LevelPlayReward, info: LevelPlayAdInfo) {
            scope.launch { onAdRewardedCoroutine(this@LevelPlayRewardedAd, info) }
        }

        // Removes the impression listener here as well, so it does not stay registered if no
        // matching impression arrived during the show.
        override fun onAdClosed(info: LevelPlayAdInfo) {
            adInfo = info
            removeImpressionListener(impressionDataListener)
            scope.launch { onAdClosedCoroutine(this@LevelPlayRewardedAd, info) }
        }

        // Keeps revenue, network and creative getters in line with the SDK's latest info.
        override fun onAdInfoChanged(info: LevelPlayAdInfo) {
            adInfo = info
        }
    }

    // Reading isReady here creates the SDK ad if it has not been created yet.
    override fun toString(): String {
        return "LevelPlayRewardedAd(adUnitId='$adUnitId', revenue=$revenue, " +
            "networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"
    }
}
