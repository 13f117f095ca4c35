package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

internal class ApplovinInterstitialAd(
    override val adUnitId: String,
    internal val disableAutoRetry: Boolean,
    // Mirrors `disableAutoRetry`: when true, set the AppLovin 'disable_back_to_back'
    // extra parameter on the SDK ad instance so it does not show back-to-back
    // interstitials.
    internal val disableBackToBack: Boolean = false,
    override var overrideBidFloor: Double?,
    // The AppLovin extra parameter key used for request-level bid floor.
    // Null means the waterfall doesn't support request-level bid floor.
    private val overrideBidFloorKey: String? = null,
    override var bidFloor: Double,
    override val isFallback: Boolean = false,
    context: Context,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val expirationReporter: AppLovinExpirationReporter? = null,
    // Override: when set, `ad` delegates to adProvider() instead of constructing
    // `MaxInterstitialAd` directly.
    private val adProvider: (() -> MaxInterstitialAd)? = null,
    // Initial extra/local extra parameters applied to the SDK ad object during lazy init.
    private var initialExtraParameters: Map<String, String?> = emptyMap(),
    private var initialLocalExtraParameters: Map<String, Any?> = emptyMap()
) : FullscreenAd {

    // Tracks whether we've previously applied an override bid floor AppLovin extra parameter.
    // Used to reset the key to null on subsequent loads where overrideBidFloor is no longer set,
    // so the bid floor doesn't persist to loads that should use the default bidFloor.
    private var hasAppliedOverrideBidFloor = false

    @Volatile
    private var maxAdInfo: MaxAd? = null
    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null
    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    @Volatile
    override var consentSnapshot: ConsentSnapshot? = null

    val loadShowCallback: MaxAdListener
    val revenueCallback: MaxAdRevenueListener

    init {
        // One object implements both listeners, so load/show and revenue events share the same
        // outer state.
        val callbacks = ApplovinCallbacks()
        loadShowCallback = callbacks
        revenueCallback = callbacks
    }

    private val adFormatType = GarsavanAdFormatType.INTER

    override val revenue: Double?
        get() = maxAdInfo?.revenue

    override val networkName: String?
        get() = maxAdInfo?.networkName

    override val placementTag: String?
        get() = maxAdInfo?.placement

    override val adFormat: String
        get() = adFormatType.name

    override val creativeId: String?
        get() = maxAdInfo?.creativeId

    /**
     * Latency comes from the loaded ad, or from the load error when the load failed; it is null
     * before any load result.
     */
    override val latency: Long?
        get() = maxAdInfo?.requestLatencyMillis ?: maxAdLoadErrorInfo?.requestLatencyMillis

    /**
     * A blank value from the SDK is reported as null.
     */
    override val networkPlacement: String?
        get() = maxAdInfo?.networkPlacement?.ifBlank { null }
    override val revenuePrecision: String?
        get() = maxAdInfo?.revenuePrecision?.ifBlank { null }
    override val waterfallInfo: GarsavanAdWaterfallInfo?
        get() = maxAdInfo?.waterfall?.toGarsavanWaterfallInfo()

    /**
     * The SDK object is created on first access, which may be from isReady, showAd, loadAd, destroy
     * or a parameter setter. Listeners and parameters are attached before the instance is returned,
     * so callbacks from its first load are always received.
     */
    private val ad: MaxInterstitialAd by lazy {
        val interstitial = adProvider?.invoke() ?: MaxInterstitialAd(adUnitId, context)
        interstitial.setListener(loadShowCallback)
        interstitial.setRevenueListener(revenueCallback)

        interstitial.setExpirationListener { expiredAd, newAd ->
            GarsavanLogger.info(
                TAG,
                "onExpiredAdReloaded: ${interstitial.adUnitId} (revenue ${expiredAd.revenue} -> ${newAd.revenue})"
            )
            // After an expiry reload the getters report the new ad, not the ad that expired.
            maxAdInfo = newAd
            expirationReporter?.report(
                adFormatType,
                expiredAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor, adFormatType.name).toGarsavanAd(),
                newAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor, adFormatType.name).toGarsavanAd()
            )
        }

        if (disableAutoRetry) {
            interstitial.setExtraParameter("disable_auto_retries", "true")
        }
        if (disableBackToBack) {
            interstitial.setExtraParameter("disable_back_to_back", "true")
        }

        reviewReporter?.let { reporter ->
            interstitial.setAdReviewListener { creativeId, maxAd ->
                reporter.report(creativeId, maxAd.toGarsavanAdInternal(this.requestId, this.adLoadId))
            }
        }

        // Apply any constructor-supplied extra/local extra parameters AFTER the lazy default
        // disable_auto_retries (above) so the publisher's value wins on a collision. Clear
        // the maps so a subsequent re-evaluation (which shouldn't happen with `by lazy`, but
        // defense-in-depth) doesn't replay them.
        applyInitialParameters(interstitial)

        interstitial
    }

    // Drives both loadAd() suspension and onAdExpired auto-reload invalidation.
    private val _loadState = MutableStateFlow<Boolean?>(null)

    /**
     * Incremented only when a failed load follows an earlier load result, meaning an expired ad's
     * auto-reload failed. Callers can watch this count for changes.
     */
    private val _invalidationCount = MutableStateFlow(0)
    override val invalidationCount: StateFlow<Int> = _invalidationCount.asStateFlow()

    /**
     * Replays the last event, which showAd clears first, so a failure the SDK reports before the
     * returned flow is collected is not lost.
     */
    private val showFlow = MutableSharedFlow<ShowEvent>(replay = 1)

    /**
     * The unconfined dispatcher runs each emit on the SDK callback thread until the first
     * suspension. destroy() cancels this scope, so show events after that are not emitted.
     */
    private val scope = CoroutineScope(DispatcherProvider().unconfined)
    override val isReady: Boolean get() = ad.isReady

    /**
     * This starts as an empty string, not null; loadAd replaces it with the caller's value.
     */
    private var _requestId: String? = ""
    override val requestId: String?
        get() = _requestId

    private var _adLoadId: String? = ""
    override val adLoadId: String?
        get() = _adLoadId

    /**
     * The new values are used only on the next loadAd(); an ad that is already loaded keeps its
     * request parameters.
     */
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.let {
            "${it.message}. Latency ${it.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}"
        }

    override val loadError: GarsavanAdError?
        get() = maxAdLoadErrorInfo?.toGarsavanAdError(adUnitId)

    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    override suspend fun loadAd(adLoadId: String?, requestId: String): Boolean {
        // Clearing the state first makes the await at the end of this method wait for this load's
        // callback. It also keeps onAdLoadFailed from treating this load's failure as a failed
        // expired-ad reload.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        _requestId = requestId
        _adLoadId = adLoadId
        // The override bid floor is passed to MAX formatted to two decimal places.
        if (overrideBidFloorKey != null && overrideBidFloor != null) {
            GarsavanLogger.info(TAG, "Setting request level bid floor for ${ad.adUnitId} ($overrideBidFloorKey=$overrideBidFloor)")
            // Locale.ROOT keeps the decimal separator a dot on every device locale, for example
            // 1.5 becomes "1.50" and 0.125 becomes "0.13".
            ad.setExtraParameter(overrideBidFloorKey, String.format(Locale.ROOT, "%.2f", overrideBidFloor))
            hasAppliedOverrideBidFloor = true
        } else if (hasAppliedOverrideBidFloor && overrideBidFloorKey != null) {
            ad.setExtraParameter(overrideBidFloorKey, null)
            hasAppliedOverrideBidFloor = false
        }
        ad.loadAd()
        // Suspends until a load callback writes a non-null result; the reset to null above keeps a
        // previous load's result from being returned. Returns true from onAdLoaded, false from
        // onAdLoadFailed.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        // The show result, click, hide and revenue events arrive on the returned flow, not from
        // this call. The previous show's last event is not replayed to this one.
        showFlow.resetReplayCache()
        ad.showAd(placementId, customData, activity)
        return showFlow.asSharedFlow()
    }

    /**
     * Cancels the emit scope and destroys the SDK ad object, which drops its listeners.
     */
    override fun destroy() {
        scope.cancel()
        ad.destroy()
    }

    /**
     * This is applied to the SDK ad right away and is not stored. An override bid floor set on a
     * later load replaces a value written here for the same key.
     */
    override fun setExtraParameter(key: String, value: String?) {
        // Warn if the caller is overwriting a Garsavan-managed parameter
        warnIfGarsavanManagedKey(key)
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        ad.setLocalExtraParameter(key, value)
    }

    override fun toString(): String {
        return "ApplovinInterstitialAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"
    }

    private fun getBidFloorInfo(): String {
        return overrideBidFloor?.let {
            "overrideBidFloor=$it"
        } ?: "bidFloor=$bidFloor"
    }

    /**
     * Warns when the publisher's declared extra parameter key collides with a Garsavan-managed
     * setter on this ad. Garsavan overwrites the bid floor key on each load that has a configured
     * floor; for the per-unit configuration keys the last writer wins.
     */
    private fun warnIfGarsavanManagedKey(key: String) {
        // The bid floor key is checked first, so if it is equal to one of the configuration keys,
        // only the bid floor warning is logged.
        if (overrideBidFloorKey != null && key == overrideBidFloorKey) {
            GarsavanLogger.warn(
                TAG,
                "Publisher extra parameter '$key' collides with Garsavan's request-level bid floor " +
                    "for $adUnitId; Garsavan overwrites it on loads with a configured floor"
            )
        } else if ((key == "disable_auto_retries" && disableAutoRetry) ||
            (key == "disable_back_to_back" && disableBackToBack)
        ) {
            GarsavanLogger.warn(
                TAG,
                "Publisher extra parameter '$key' collides with Garsavan's per-unit configuration " +
                    "for $adUnitId — last writer wins (MET-13680)"
            )
        }
    }

    /**
     * Replays the constructor-supplied extra/local extra parameters onto the freshly-
     * constructed [MaxInterstitialAd], then drops the references. Idempotent — maps are
     * cleared so the `by lazy` init can't replay them.
     */
    private fun applyInitialParameters(max: MaxInterstitialAd) {
        // With no parameters to apply, this returns early and logs nothing.
        if (initialExtraParameters.isEmpty() && initialLocalExtraParameters.isEmpty()) return
        GarsavanLogger.info(
            TAG,
            "Applying ${initialExtraParameters.size} extra / ${initialLocalExtraParameters.size} " +
                "local extra pre-create parameter(s) to $adUnitId (MET-13680)"
        )
        // Extra parameters are checked against Garsavan-managed keys; local extra parameters are not
        // checked.
        initialExtraParameters.forEach { (key, value) ->
            warnIfGarsavanManagedKey(key)
            max.setExtraParameter(key, value)
        }
        initialLocalExtraParameters.forEach { (key, value) ->
            max.setLocalExtraParameter(key, value)
        }
        // Dropping the maps keeps them from being applied twice and releases the references they
        // hold.
        initialExtraParameters = emptyMap()
        initialLocalExtraParameters = emptyMap()
    }

    private inner class ApplovinCallbacks :
        MaxAdListener,
        MaxAdRevenueListener {
        // MaxAdListener

        override fun onAdLoaded(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdLoaded: $adUnitId (${getBidFloorInfo()})")
            maxAdInfo = maxAd
            // Setting this value resumes the await in loadAd().
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdLoadFailed: $adUnitId (${getBidFloorInfo()}), error: ${error.message}")
            // The error is kept so that loadError and loadErrorMsg can report it later.
            maxAdLoadErrorInfo = error
            // If a load result was already delivered, this is an expired-ad auto-reload
            // that failed. Signal invalidation so the app can clear/skip the ad.
            val wasPreviouslyLoaded = _loadState.value != null
            _loadState.value = false
            if (wasPreviouslyLoaded) {
                GarsavanLogger.warn(TAG, "Expired ad auto-reload failed for $adUnitId, signaling invalidation")
                _invalidationCount.update { it + 1 }
            }
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdDisplayFailed: $adUnitId (${getBidFloorInfo()}), error: ${error.message}")
            // The error is kept for showErrorMsg and stays until the next loadAd() clears it.
            maxAdShowErrorInfo = error
            scope.launch {
                showFlow.emit(
                    ShowEvent.Failed(
                        maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor),
                        error.toGarsavanAdError(adUnitId)
                    )
                )
            }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdDisplayed: $adUnitId (${getBidFloorInfo()})")
            // The displayed ad replaces the loaded one, so the getters report what was actually
            // shown.
            maxAdInfo = maxAd
            scope.launch {
                showFlow.emit(
                    ShowEvent.Success(
                        maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor)
                    )
                )
            }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdClicked: $adUnitId (${getBidFloorInfo()})")
            scope.launch {
                showFlow.emit(
                    ShowEvent.Clicked(
                        maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor)
                    )
                )
            }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdHidden: $adUnitId (${getBidFloorInfo()})")
            scope.launch {
                showFlow.emit(
                    ShowEvent.Hidden(
                        maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor)
                    )
                )
            }
        }

        // MaxAdRevenueListener

        override fun onAdRevenuePaid(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdRevenuePaid: $adUnitId (${getBidFloorInfo()}), revenue=${maxAd.revenue}")
            scope.launch {
                showFlow.emit(
                    ShowEvent.Revenue(
                        maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor)
                    )
                )
            }
        }
    }

    companion object {
        private const val TAG = "ApplovinInterstitialAd"
    }
}
