/*
 * Adapts a LevelPlay interstitial to the FullscreenAd contract. loadAd clears the per-load state,
 * starts an SDK load, and suspends until the SDK listener writes true or false into _loadState.
 * showAd registers an impression listener, clears the replay cache and starts the SDK show. Each
 * SDK listener callback updates adInfo or the error fields, then launches the matching handler on
 * an unconfined scope. The SDK ad object is built lazily with the override bid floor in effect at
 * first access. destroy unregisters the impression listener and cancels the scope.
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
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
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

/**
 * Adapter that wraps IronSource's LevelPlay interstitial ad format.
 */
internal class LevelPlayInterstitialAd(
    private val context: Context,
    override val adUnitId: String,
    override var bidFloor: Double,
    override var overrideBidFloor: Double? = null,
    override val isFallback: Boolean = false,
    // Given the override bid floor in effect when the ad is built.
    private val adProvider: (Double?) -> com.unity3d.mediation.interstitial.LevelPlayInterstitialAd = { floor ->
        // Use custom config if override bid floor is set
        if (floor != null) {
            // A non-null override builds a config carrying that floor, so a floor of 0.5 is sent
            // to the SDK as its bid floor.
            val config = com.unity3d.mediation.interstitial.LevelPlayInterstitialAd.Config.Builder()
                .setBidFloor(floor)
                .build()
            com.unity3d.mediation.interstitial.LevelPlayInterstitialAd(adUnitId, config)
        } else {
            // With no override, the SDK ad is built without a config and so has no bid floor of
            // its own.
            com.unity3d.mediation.interstitial.LevelPlayInterstitialAd(adUnitId)
        }
    },
    private val onCountryReceived: ((String) -> Unit)? = null,
    private val addImpressionListener: (LevelPlayImpressionDataListener) -> Unit = {},
    private val removeImpressionListener: (LevelPlayImpressionDataListener) -> Unit = {},
) : FullscreenAd {
    companion object {
        private const val TAG = "LevelPlayInterstitialAd"
    }

    // Written from SDK callbacks and read by the revenue, network and creative getters, which may
    // run on other threads. It is replaced on load, display, close and info change.
    @Volatile
    private var adInfo: LevelPlayAdInfo? = null

    @Volatile
    private var levelPlayLoadError: LevelPlayAdError? = null

    @Volatile
    private var showError: LevelPlayAdError? = null

    @Volatile
    override var consentSnapshot: ConsentSnapshot? = null

    private val adFormatType = GarsavanAdFormatType.INTER

    // Replays the last event, which showAd clears first, so a failure reported before a collector
    // subscribes to the flow from showAd is not lost.
    internal val showFlow = MutableSharedFlow<ShowEvent>(replay = 1)

    // On the unconfined dispatcher, a launched handler runs in the SDK callback's thread until its
    // first suspension.
    private val scope: CoroutineScope = CoroutineScope(DispatcherProvider().unconfined)

    // Holds null while a load is pending, true after onAdLoaded and false after onAdLoadFailed.
    private val _loadState = MutableStateFlow<Boolean?>(null)

    // A read-only view of a flow that no code keeps a mutable reference to, so it stays at 0.
    override val invalidationCount = MutableStateFlow(0).asStateFlow()

    /** Request ID passed to the last loadAd(). */
    internal var _requestId: String? = ""

    /** Ad load ID for ad lifecycle tracking. */
    internal var _adLoadId: String? = ""

    // Built on first access from isReady, toString, loadAd or showAd, so it reads overrideBidFloor
    // only once. The listener is attached once, at construction.
    private val interstitialAd: com.unity3d.mediation.interstitial.LevelPlayInterstitialAd by lazy {
        val interstitialAd = adProvider(overrideBidFloor)
        interstitialAd.setListener(createListener())
        interstitialAd
    }

    private val impressionDataListener =
        object : LevelPlayImpressionDataListener {
            override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
                // Impression data for other ad units is ignored. After the first match the
                // listener removes itself, so a show yields at most one handled impression.
                if (impressionData.mediationAdUnitId != adUnitId) return
                removeImpressionListener(this)
                scope.launch {
                    handleImpressionSuccess(impressionData)
                }
            }
        }

    override val revenue: Double?
        get() = adInfo?.revenue

    override val networkName: String?
        get() = adInfo?.adNetwork

    override val adFormat: String
        get() = adFormatType.name

    override val creativeId: String?
        get() = adInfo?.creativeId

    // A blank precision such as "" is reported as null.
    override val revenuePrecision: String?
        get() = adInfo?.precision.takeIf { !it.isNullOrBlank() }

    // Reading this builds the SDK ad if it has not been built yet.
    override val isReady: Boolean
        get() = interstitialAd.isAdReady

    override val loadErrorMsg: String?
        get() = levelPlayLoadError?.errorMessage

    override val loadError: GarsavanAdError?
        get() = levelPlayLoadError?.toGarsavanAdError(adUnitId)

    override val showErrorMsg: String?
        get() = showError?.errorMessage

    // LevelPlay SDK does not expose latency, networkPlacement, placementTag
    // or waterfallInfo, so these are always null.
    override val requestId: String? get() = _requestId

    override val adLoadId: String? get() = _adLoadId
    override val latency: Long? get() = null
    override val networkPlacement: String? get() = null
    override val placementTag: String? get() = null
    override val waterfallInfo: GarsavanAdWaterfallInfo? get() = null

    // Only the fields change. If the SDK ad was already built, it keeps the floor it was created
    // with.
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override suspend fun loadAd(adLoadId: String?, requestId: String): Boolean {
        // Cleared before the SDK load starts, so a true or false left from an earlier load cannot
        // satisfy the wait below.
        _loadState.value = null
        adInfo = null // Reset revenue data on ad load
        levelPlayLoadError = null // Reset error data on ad load
        showError = null // Reset show error data on ad load
        _requestId = requestId
        _adLoadId = adLoadId
        interstitialAd.loadAd()
        // Suspends until onAdLoaded or onAdLoadFailed sets a value. A callback fired synchronously
        // inside loadAd is still seen, because the value was set first. Cancelling the caller ends
        // the wait.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        // Registered before the show starts, so an impression reported during the show is caught.
        addImpressionListener(impressionDataListener)
        // Clears the previous show's replayed event, so a new collector sees only events from this
        // show.
        showFlow.resetReplayCache()
        interstitialAd.showAd(activity, placementId)
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        removeImpressionListener(impressionDataListener)
        // Handlers launched after cancellation do not run.
        scope.cancel()
    }

    override fun setExtraParameter(
        key: String,
        value: String?,
    ) {
        // The key and value are not applied; only a warning is logged.
        GarsavanLogger.warn(
            TAG,
            "setExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId",
        )
    }

    override fun setLocalExtraParameter(
        key: String,
        value: Any?,
    ) {
        GarsavanLogger.warn(
            TAG,
            "setLocalExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId",
        )
    }

    // Reading isReady here builds the SDK ad if it was not built yet.
    override fun toString(): String = "LevelPlayInterstitialAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"

    private fun createListener(): LevelPlayInterstitialAdListener =
        object : LevelPlayInterstitialAdListener {
            override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
                // adInfo is stored before _loadState is set, so the loadAd caller sees revenue and
                // network data as soon as it resumes.
                this@LevelPlayInterstitialAd.adInfo = adInfo
                adInfo.notifyCountry(onCountryReceived)
                _loadState.value = true
            }

            override fun onAdLoadFailed(error: LevelPlayAdError) {
                // The error is stored before the state is set, so loadError and loadErrorMsg are
                // readable when loadAd returns false.
                levelPlayLoadError = error
                _loadState.value = false
            }

            override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
                this@LevelPlayInterstitialAd.adInfo = adInfo
                scope.launch {
                    handleAdDisplayed(adInfo)
                }
            }

            override fun onAdDisplayFailed(
                error: LevelPlayAdError,
                adInfo: LevelPlayAdInfo,
            ) {
                // The error is stored before the handler is launched, so showErrorMsg is already
                // set while the handler runs.
                showError = error
                scope.launch {
                    handleAdDisplayFailed(adInfo, error)
                }
            }

            override fun onAdClicked(adInfo: LevelPlayAdInfo) {
                scope.launch {
                    handleAdClicked(adInfo)
                }
            }

            override fun onAdClosed(adInfo: LevelPlayAdInfo) {
                this@LevelPlayInterstitialAd.adInfo = adInfo
                // Unregistered here as well, in case no matching impression arrived during the
                // show.
                removeImpressionListener(impressionDataListener)
                scope.launch {
                    handleAdClosed(adInfo)
                }
            }

            override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
                // Only the stored info changes, so revenue, networkName and creativeId reflect the
                // SDK's update.
                this@LevelPlayInterstitialAd.adInfo = adInfo
            }
        }
}
