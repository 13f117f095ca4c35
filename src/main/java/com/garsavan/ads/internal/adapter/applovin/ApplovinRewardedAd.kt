package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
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
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class ApplovinRewardedAd(
    override val adUnitId: String,
    internal val disableAutoRetry: Boolean,
    internal val disableBackToBack: Boolean = false,
    override var overrideBidFloor: Double?,
    private val overrideBidFloorKey: String? = null,
    override var bidFloor: Double,
    override val isFallback: Boolean = false,
    context: Context,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val expirationReporter: AppLovinExpirationReporter? = null,
    /**
     * When non-null, [ad] is created from this provider instead of the static
     * `MaxRewardedAd.getInstance`.
     */
    private val adProvider: (() -> MaxRewardedAd)? = null,
    /**
     * Publisher-supplied extra and local extra parameters, applied once in [ad] together with
     * the disable_auto_retries / disable_back_to_back parameters.
     */
    private var initialExtraParameters: Map<String, String?> = emptyMap(),
    private var initialLocalExtraParameters: Map<String, Any?> = emptyMap(),
) : FullscreenAd {

    companion object {
        private const val TAG = "ApplovinRewardedAd"
    }

    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    private var hasAppliedOverrideBidFloor = false

    @Volatile
    override var consentSnapshot: ConsentSnapshot? = null

    private val callbacks = ApplovinCallbacks()
    val loadShowCallback: MaxRewardedAdListener = callbacks
    val revenueCallback: MaxAdRevenueListener = callbacks
    private val adFormatType = GarsavanAdFormatType.REWARD

    /**
     * Replays the last event, which showAd clears first: a failure the SDK reports before anyone
     * collects the returned flow still reaches its collectors.
     */
    private val showFlow = MutableSharedFlow<ShowEvent>(replay = 1)

    // Counts failed expired-ad reloads so consumers can detect stale cached ads.
    private val _invalidationCount = MutableStateFlow(0)
    override val invalidationCount: StateFlow<Int> = _invalidationCount.asStateFlow()

    /**
     * Created on first use, so constructor arguments and callbacks are wired before the SDK
     * instance exists. The listeners, fixed per-unit parameters and publisher parameters are
     * applied in that order, so a publisher value for disable_auto_retries or disable_back_to_back
     * replaces Garsavan's one.
     */
    private val ad: MaxRewardedAd by lazy {
        // [adProvider], when set, replaces the SDK's MaxRewardedAd.getInstance.
        (adProvider?.invoke() ?: MaxRewardedAd.getInstance(adUnitId, context)).apply {
            setListener(loadShowCallback)
            setRevenueListener(revenueCallback)
            setExpirationListener { expiredAd, newAd ->
                GarsavanLogger.info(TAG, "onExpiredAdReloaded: ${this.adUnitId} (revenue ${expiredAd.revenue} -> ${newAd.revenue})")
                // The SDK swapped the expired ad for a fresh one, so metadata readers must now
                // report the new ad. The request and load ids are kept because no new loadAd call
                // happened.
                this@ApplovinRewardedAd.maxAdInfo = newAd
                expirationReporter?.report(
                    adFormatType,
                    expiredAd.toGarsavanAdInternal(
                        requestId = this@ApplovinRewardedAd._requestId,
                        adLoadId = this@ApplovinRewardedAd._adLoadId,
                        overrideBidFloor = overrideBidFloor,
                        adFormat = adFormatType.name,
                    ).toGarsavanAd(),
                    newAd.toGarsavanAdInternal(
                        requestId = this@ApplovinRewardedAd._requestId,
                        adLoadId = this@ApplovinRewardedAd._adLoadId,
                        overrideBidFloor = overrideBidFloor,
                        adFormat = adFormatType.name,
                    ).toGarsavanAd(),
                )
            }
            if (disableAutoRetry) setExtraParameter("disable_auto_retries", "true")
            if (disableBackToBack) setExtraParameter("disable_back_to_back", "true")
            reviewReporter?.let { reporter ->
                setAdReviewListener { creativeId, maxAd ->
                    reporter.report(creativeId, maxAd.toGarsavanAdInternal(requestId = requestId, adLoadId = adLoadId, adFormat = adFormatType.name))
                }
            }
            // Apply the publisher-supplied parameters; the maps are cleared afterwards so they are
            // applied only once.
            applyInitialParameters(ad = this)
        }
    }

    /**
     * Three states: null while a load is in progress or before any load, true after success, false
     * after failure.
     */
    private val _loadState = MutableStateFlow<Boolean?>(null)

    // Unconfined scope for show event emissions
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    // Per-load correlation metadata
    private var _requestId: String = ""
    private var _adLoadId: String = ""

    override val requestId: String get() = _requestId
    override val adLoadId: String get() = _adLoadId

    /**
     * Applies the publisher-supplied extra and local extra parameters to [ad], warning on keys that
     * collide with Garsavan-managed ones, then drops them.
     */
    private fun applyInitialParameters(ad: MaxRewardedAd) {
        // The sizes are read before the maps are cleared below; only non-empty input is logged.
        val seededExtraCount = initialExtraParameters.size
        val seededLocalExtraCount = initialLocalExtraParameters.size
        if (seededExtraCount != 0 || seededLocalExtraCount != 0) {
            GarsavanLogger.info(
                TAG,
                "Applying $seededExtraCount extra / $seededLocalExtraCount local extra pre-create parameter(s) to $adUnitId (MET-13680)",
            )
        }
        initialExtraParameters.forEach { (key, value) ->
            warnIfGarsavanManagedKey(key)
            ad.setExtraParameter(key, value)
        }
        initialLocalExtraParameters.forEach { (key, value) ->
            ad.setLocalExtraParameter(key, value)
        }
        // Clear so the parameters are applied only once.
        initialExtraParameters = emptyMap()
        initialLocalExtraParameters = emptyMap()
    }

    /**
     * Warns when a publisher parameter key collides with a Garsavan-managed one.
     */
    private fun warnIfGarsavanManagedKey(key: String) {
        // The bid floor key is checked first, so a key that matches both it and a per-unit flag
        // gets only the bid floor warning. Per-unit keys warn only when that flag is enabled,
        // since otherwise Garsavan never sets them.
        if (overrideBidFloorKey != null && key == overrideBidFloorKey) {
            GarsavanLogger.warn(TAG, "Publisher extra parameter '$key' collides with Garsavan's request-level bid floor for $adUnitId; Garsavan overwrites it on loads with a configured floor")
        } else if ((key == "disable_auto_retries" && disableAutoRetry) || (key == "disable_back_to_back" && disableBackToBack)) {
            GarsavanLogger.warn(TAG, "Publisher extra parameter '$key' collides with Garsavan's per-unit configuration for $adUnitId — last writer wins (MET-13680)")
        }
    }

    override val revenue: Double? get() = maxAdInfo?.revenue
    override val networkName: String? get() = maxAdInfo?.networkName
    override val placementTag: String? get() = maxAdInfo?.placement
    override val adFormat: String get() = adFormatType.name
    override val creativeId: String? get() = maxAdInfo?.creativeId

    // Request latency of the loaded ad, falling back to that of the load error.
    override val latency: Long? get() = maxAdInfo?.requestLatencyMillis ?: maxAdLoadErrorInfo?.requestLatencyMillis

    /**
     * Blank strings from the SDK are reported as null, so callers only need to handle absence.
     */
    override val networkPlacement: String? get() = maxAdInfo?.networkPlacement?.takeIf { it.isNotBlank() }
    override val revenuePrecision: String? get() = maxAdInfo?.revenuePrecision?.takeIf { it.isNotBlank() }

    override val waterfallInfo: GarsavanAdWaterfallInfo? get() = maxAdInfo?.waterfall?.toGarsavanWaterfallInfo()
    override val isReady: Boolean get() = ad.isReady
    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.let { "${it.message}. Latency ${it.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}" }
    override val loadError: GarsavanAdError?
        get() = maxAdLoadErrorInfo?.toGarsavanAdError(adUnitId)
    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    /**
     * Only stores the values; the override reaches the SDK on the next loadAd, not on a load
     * already in progress.
     */
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override suspend fun loadAd(adLoadId: String?, requestId: String): Boolean {
        // Clear everything from the previous load before starting, so readers such as revenue,
        // latency and loadError never mix data from two loads, and so the wait at the end sees
        // only this load's outcome.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null

        _requestId = requestId
        _adLoadId = adLoadId ?: ""
        // The floor is sent as a request-level extra parameter with two decimals and Locale.ROOT,
        // so a value of 1.5 always becomes "1.50" and never "1,50" on devices with a comma decimal
        // separator.
        if (overrideBidFloorKey != null && overrideBidFloor != null) {
            GarsavanLogger.info(TAG, "Setting request level bid floor for ${ad.adUnitId} ($overrideBidFloorKey=$overrideBidFloor)")
            ad.setExtraParameter(overrideBidFloorKey, "%.2f".format(Locale.ROOT, overrideBidFloor))
            hasAppliedOverrideBidFloor = true
        } else if (hasAppliedOverrideBidFloor) {
            overrideBidFloorKey?.let { key ->
                // Clear the previously applied bid floor
                ad.setExtraParameter(key, null)
                hasAppliedOverrideBidFloor = false
            }
        }
        ad.loadAd()

        // Suspends until a load callback sets the state to true or false; the null reset at the
        // top of loadAd keeps a result left over from an earlier load from satisfying this wait.
        // If neither callback fires, the caller stays suspended.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(
        activity: Activity,
        placementId: String?,
        customData: String?,
    ): SharedFlow<ShowEvent> {
        // The same flow is returned on every show; it carries events for any show of this
        // instance, not only this call. The previous show's last event is not replayed to this one.
        showFlow.resetReplayCache()
        ad.showAd(placementId, customData, activity)
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        scope.cancel()
    }

    override fun setExtraParameter(
        key: String,
        value: String?,
    ) {
        // Warn on Garsavan-managed keys here as well.
        warnIfGarsavanManagedKey(key)
        // Applied straight to the SDK ad, so it can overwrite a Garsavan-set key; the warning only
        // reports this.
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(
        key: String,
        value: Any?,
    ) {
        ad.setLocalExtraParameter(key, value)
    }

    override fun toString(): String = "ApplovinRewardedAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"

    /**
     * Used in logs only; when an override floor is present it is shown in place of the base floor.
     */
    private fun getBidFloorInfo() =
        when {
            overrideBidFloor != null -> "overrideBidFloor=$overrideBidFloor"
            else -> "bidFloor=${this.bidFloor}"
        }

    // Show events (like the ad review above) carry the instance's format ("REWARD"), as its loads do,
    // not the MAX label "REWARDED".
    private inner class ApplovinCallbacks : MaxRewardedAdListener, MaxAdRevenueListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdLoaded: ${this@ApplovinRewardedAd.adUnitId} (${getBidFloorInfo()})")
            // Stored before the state changes to true, so a loadAd caller resumed by that change
            // already sees this ad's metadata.
            this@ApplovinRewardedAd.maxAdInfo = maxAd
            this@ApplovinRewardedAd._loadState.value = true
        }

        override fun onAdLoadFailed(
            adUnitId: String,
            error: MaxError,
        ) {
            GarsavanLogger.info(TAG, "onAdLoadFailed: $adUnitId (${getBidFloorInfo()}), error: ${error.message}")
            // Stored before the state changes to false, so loadError and latency are set when
            // loadAd returns false.
            this@ApplovinRewardedAd.maxAdLoadErrorInfo = error
            // The state is non-null here either because an earlier load finished, or, for a fresh
            // load, only if a callback already ran; a failure on a fresh load sees null, because
            // loadAd reset the state before calling ad.loadAd(), so it is not counted as an
            // invalidation.
            val wasLoaded = this@ApplovinRewardedAd._loadState.value != null
            this@ApplovinRewardedAd._loadState.value = false

            // AppLovin auto-reloads cached rewarded ads when they expire. If a previously-loaded
            // ad's reload fails, signal invalidation so consumers can clear their stale ad state.
            if (wasLoaded) {
                GarsavanLogger.warn(TAG, "Expired ad auto-reload failed for $adUnitId, signaling invalidation")
                _invalidationCount.update { it + 1 }
            }
        }

        override fun onAdDisplayFailed(
            ad: MaxAd,
            error: MaxError,
        ) {
            GarsavanLogger.info(TAG, "onAdDisplayFailed: ${this@ApplovinRewardedAd.adUnitId} (${getBidFloorInfo()}), error: ${error.message}")
            // Stored before the Failed event is emitted, so collectors reading showErrorMsg see
            // this error.
            this@ApplovinRewardedAd.maxAdShowErrorInfo = error
            this@ApplovinRewardedAd.scope.launch {
                showFlow.emit(
                    ShowEvent.Failed(
                        ad.toGarsavanAdInternal(requestId = requestId, adLoadId = adLoadId, overrideBidFloor = overrideBidFloor, adFormat = adFormat),
                        error.toGarsavanAdError(adUnitId),
                    ),
                )
            }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdDisplayed: ${this@ApplovinRewardedAd.adUnitId} (${getBidFloorInfo()})")
            // Replaces the loaded ad's metadata with the displayed one, which may carry updated
            // revenue or placement.
            this@ApplovinRewardedAd.maxAdInfo = maxAd
            this@ApplovinRewardedAd.scope.launch {
                showFlow.emit(
                    ShowEvent.Success(
                        maxAd.toGarsavanAdInternal(requestId = requestId, adLoadId = adLoadId, overrideBidFloor = overrideBidFloor, adFormat = adFormat),
                    ),
                )
            }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdClicked: ${this@ApplovinRewardedAd.adUnitId} (${getBidFloorInfo()})")
            this@ApplovinRewardedAd.scope.launch {
                showFlow.emit(
                    ShowEvent.Clicked(
                        maxAd.toGarsavanAdInternal(requestId = requestId, adLoadId = adLoadId, overrideBidFloor = overrideBidFloor, adFormat = adFormat),
                    ),
                )
            }
        }

        override fun onUserRewarded(
            ad: MaxAd,
            reward: MaxReward,
        ) {
            GarsavanLogger.info(TAG, "onUserRewarded: ${this@ApplovinRewardedAd.adUnitId} (${getBidFloorInfo()})")
            this@ApplovinRewardedAd.scope.launch {
                showFlow.emit(
                    ShowEvent.Reward(
                        ad.toGarsavanAdInternal(requestId = requestId, adLoadId = adLoadId, overrideBidFloor = overrideBidFloor, adFormat = adFormat),
                    ),
                )
            }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdHidden: ${this@ApplovinRewardedAd.adUnitId} (${getBidFloorInfo()})")
            this@ApplovinRewardedAd.scope.launch {
                showFlow.emit(
                    ShowEvent.Hidden(
                        maxAd.toGarsavanAdInternal(requestId = requestId, adLoadId = adLoadId, overrideBidFloor = overrideBidFloor, adFormat = adFormat),
                    ),
                )
            }
        }

        override fun onAdRevenuePaid(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdRevenuePaid: ${this@ApplovinRewardedAd.adUnitId} (${getBidFloorInfo()}), revenue=${maxAd.revenue}")
            this@ApplovinRewardedAd.scope.launch {
                showFlow.emit(
                    ShowEvent.Revenue(
                        maxAd.toGarsavanAdInternal(requestId = requestId, adLoadId = adLoadId, overrideBidFloor = overrideBidFloor, adFormat = adFormat),
                    ),
                )
            }
        }
    }
}
