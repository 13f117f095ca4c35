package com.garsavan.ads.internal.adapter

import android.content.Context
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.AppLovinExpirationReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinInterstitialAd
import com.garsavan.ads.internal.adapter.applovin.ApplovinRewardedAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInterstitialAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayRewardedAd
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlay
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Default implementation of [AdInstanceManager].
 *
 * @property mediationType Determines which adapter family ([ApplovinInterstitialAd]
 *   or [LevelPlayInterstitialAd]) to create when a new ad instance is needed.
 * @property context Context propagated into newly-created adapters.
 * @property uniqueIdGenerator Source of the ids returned by [newAdLoadId].
 * @property onCountryReceived Callback forwarded to the LevelPlay adapters.
 * @property configRepository Provides the mediation settings and the holdout state.
 * @property reviewReporter Ad Review reporter handed to MAX adapters.
 * @property expirationReporter Expiration reporter handed to MAX adapters.
 * @property consentSnapshotProvider Supplies the consent state stamped onto an ad
 *   right before it loads.
 * @property remoteDebugLog Emitter for remote diagnostics; defaults to [RemoteDebugLog.Noop].
 */
internal class AdInstanceManagerImpl(
    private val mediationType: GarsavanMediationInfo.GarsavanMediationType,
    private val context: Context,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val onCountryReceived: (country: String?) -> Unit,
    private val configRepository: ConfigRepository,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val expirationReporter: AppLovinExpirationReporter? = null,
    private val consentSnapshotProvider: () -> ConsentSnapshot =
        { ConsentSnapshot() },
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
    /**
     * Optional factory for the MAX interstitial of an ad unit; null by default.
     */
    private val maxInterstitialProvider: ((adUnitId: String) -> MaxInterstitialAd)? = null,
    /**
     * Optional factory for the MAX rewarded ad of an ad unit; null by default.
     */
    private val maxRewardedProvider: ((adUnitId: String) -> MaxRewardedAd)? = null
) : AdInstanceManager {

    override val interstitialInstances: MutableMap<String, FullscreenAd> = ConcurrentHashMap()
    override val rewardedInstances: MutableMap<String, FullscreenAd> = ConcurrentHashMap()

    @Volatile
    private var _interstitialAdUnitOrderList: List<String> = emptyList()

    @Volatile
    private var _rewardedAdUnitOrderList: List<String> = emptyList()

    /** Ad unit IDs with auto-retry disabled. */
    @Volatile
    private var autoRetryDisabledAdUnitIds: List<String> = emptyList()

    /** Ad unit IDs with back-to-back ads disabled. */
    @Volatile
    private var backToBackDisabledAdUnitIds: List<String> = emptyList()

    /**
     * Holdout-only publisher-parameter buffers, keyed per fullscreen format.
     * A value set before its instance exists is parked here and handed to the
     * instance when it is created.
     */
    private val pendingInterstitialParameters = HashMap<String, PendingParameters>()
    private val pendingRewardedParameters = HashMap<String, PendingParameters>()

    /**
     * AdUnitIds whose fallback mismatch has already been reported this session,
     * so `fallback_mediation_config_mismatch` fires at most once per unit.
     */
    private val reportedFallbackMismatchAdUnitIds = ConcurrentHashMap<String, Boolean>()

    override val interstitialAdUnitOrderList: List<String> get() = _interstitialAdUnitOrderList
    override val rewardedAdUnitOrderList: List<String> get() = _rewardedAdUnitOrderList

    override fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>) {
        // The list is replaced by a new one instead of being mutated, so readers of the volatile
        // field always see a complete list. Ids only accumulate here: nothing removes them, and
        // duplicates are kept.
        autoRetryDisabledAdUnitIds = autoRetryDisabledAdUnitIds + adUnits.toList()
    }

    override fun configureBackToBackForAdUnitIds(adUnits: List<String>) {
        // Same copy-on-write append as the auto-retry list; ids are never removed.
        backToBackDisabledAdUnitIds = backToBackDisabledAdUnitIds + adUnits.toList()
    }

    override fun setExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: String?
    ) {
        val ad = lookupOrBuffer(adFormatType, adUnitId, "setExtraParameter") {
            it.extra[key] = value
        } ?: return
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: Any?
    ) {
        val ad = lookupOrBuffer(adFormatType, adUnitId, "setLocalExtraParameter") {
            it.localExtra[key] = value
        } ?: return
        ad.setLocalExtraParameter(key, value)
    }

    /**
     * Shared prologue of both parameter APIs; returns the instance to mutate
     * now, or null after dropping (non-fullscreen, LevelPlay, not in holdout)
     * or buffering (holdout, instance not created yet) the value.
     */
    private fun lookupOrBuffer(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        caller: String,
        buffer: (PendingParameters) -> Unit
    ): FullscreenAd? {
        // pending is not thread-safe on its own, so every access to it must happen inside
        // synchronized on the matching instance map.
        val (instances, pending) = when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialInstances to pendingInterstitialParameters
            GarsavanAdFormatType.REWARD -> rewardedInstances to pendingRewardedParameters
            else -> {
                GarsavanLogger.warn(
                    TAG,
                    "$caller: $adFormatType is not a fullscreen format (adUnitId: $adUnitId)"
                )
                return null
            }
        }
        // The LevelPlay check comes before the holdout check, so on LevelPlay nothing is ever
        // buffered and the pending maps stay untouched.
        if (mediationType == GarsavanMediationInfo.GarsavanMediationType.LevelPlay) {
            // Not supported on LevelPlay: the value is dropped instead of throwing.
            GarsavanLogger.warn(
                TAG,
                "$caller is not supported on LevelPlay; value for $adUnitId dropped (MET-13680)"
            )
            return null
        }
        // Locking on the instance map is the lock that createOrGetAdInstance holds while it
        // creates instances and takes pending values. A value is therefore either buffered before
        // creation and handed over, or applied to the instance that already exists, and it is
        // never lost between the two.
        synchronized(instances) {
            if (!configRepository.isHoldout) {
                // Outside holdout the value is dropped and any buffered values are cleared.
                pending.clear()
                GarsavanLogger.warn(
                    TAG,
                    "$caller: publisher parameters are supported only in holdout; trial value for $adUnitId dropped"
                )
                return null
            }
            val existing = instances[adUnitId]
            if (existing == null) {
                // Later calls for the same unit write into the same buffer, so for a repeated key
                // the last value wins. LinkedHashMap keeps the order in which the keys were first
                // set.
                val parked = pending.getOrPut(adUnitId) { PendingParameters() }
                buffer(parked)
                GarsavanLogger.warn(
                    TAG,
                    "$caller: no $adFormatType instance for $adUnitId yet; buffered. " +
                        "Applied only if the SDK creates an holdout instance under this id; an unused unit's value may never apply (MET-13680)"
                )
                return null
            }
            return existing
        }
    }

    /**
     * Reports that [adUnitId] is elected as the fallback while being in a
     * disable set, at most once per unit per session.
     */
    private fun reportFallbackMismatchIfNeeded(adUnitId: String) {
        // putIfAbsent returns null only for the first caller, even under concurrency, so the local
        // warning and the remote report each fire once per adUnitId.
        if (reportedFallbackMismatchAdUnitIds.putIfAbsent(adUnitId, true) != null) return
        GarsavanLogger.warn(
            TAG,
            "Backend config mismatch: adUnit $adUnitId is elected as the fallback by " +
                "/fetchStrategy but is in the /init-derived auto-retry/B2B disable set " +
                "— /init and /fetchStrategy disagree on the fallback; backend should " +
                "reconcile (MET-12490)"
        )
        remoteDebugLog().warn(
            type = "fallback_mediation_config_mismatch",
            message = "Elected (/fetchStrategy) fallback is in the /init-derived " +
                "auto-retry/B2B disable set; /init and /fetchStrategy disagree on isFallback",
            data = mapOf("adUnitId" to adUnitId)
        )
    }

    override fun createOrGetAdInstance(
        adUnits: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String
    ): List<FullscreenAd>? {
        if (adUnits.isEmpty()) {
            GarsavanLogger.warn(TAG, "No ad units provided for $loadingStrategy loading")
            return null
        }

        GarsavanLogger.info(
            TAG,
            "Loading for $adFormatType from placement format $placementFormat, has started ($loadingStrategy)"
        )

        // This is read once per call, so every unit in the batch gets the same key even if the
        // settings change partway through.
        val overrideBidFloorKey = configRepository.mediationSettings?.overrideBidFloorKey

        return adUnits.map { adUnit ->
            // Only MAX reports a fallback that is also in a disable set.
            if (mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
                // isFallback comes from the fetched AdUnit, while the disable lists come from
                // configure* calls, so the two can disagree; the fallback flag wins when the ad is
                // built.
                if ((adUnit.adUnitId in autoRetryDisabledAdUnitIds ||
                        adUnit.adUnitId in backToBackDisabledAdUnitIds) && adUnit.isFallback
                ) {
                    reportFallbackMismatchIfNeeded(adUnit.adUnitId)
                }
            }
            when (adFormatType) {
                // The check and the insert stay together under the map lock so two concurrent
                // calls for one adUnitId build only one instance. The ConcurrentHashMap alone
                // would not prevent the double creation.
                GarsavanAdFormatType.INTER -> synchronized(interstitialInstances) {
                    // An instance that already exists is returned as is, even when this AdUnit
                    // carries a different bid floor or isFallback than the one it was built with.
                    interstitialInstances[adUnit.adUnitId] ?: run {
                        val interstitialAd = createInterstitialAd(
                            adUnit,
                            overrideBidFloorKey,
                            takePending(pendingInterstitialParameters, adUnit.adUnitId)
                        )
                        interstitialInstances[adUnit.adUnitId] = interstitialAd
                        interstitialAd
                    }
                }

                GarsavanAdFormatType.REWARD -> synchronized(rewardedInstances) {
                    rewardedInstances[adUnit.adUnitId] ?: run {
                        val rewardedAd = createRewardedAd(
                            adUnit,
                            overrideBidFloorKey,
                            takePending(pendingRewardedParameters, adUnit.adUnitId)
                        )
                        rewardedInstances[adUnit.adUnitId] = rewardedAd
                        rewardedAd
                    }
                }

                // Throws IllegalStateException, so callers must route only INTER and REWARD here.
                GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> error("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }
    }

    /**
     * Removes the [pending] publisher parameters buffered for [adUnitId] and
     * returns them for the just-created instance; outside holdout they are
     * discarded and null is returned.
     */
    private fun takePending(
        pending: MutableMap<String, PendingParameters>,
        adUnitId: String
    ): PendingParameters? {
        // remove runs before the holdout check so that, outside holdout, the buffer is emptied and
        // the stale values are discarded rather than left behind.
        val parked = pending.remove(adUnitId) ?: return null
        if (!configRepository.isHoldout) return null
        GarsavanLogger.info(
            TAG,
            "${parked.extra.size} extra / ${parked.localExtra.size} local extra buffered " +
                "parameter(s) for $adUnitId handed to its instance; applied on first MAX touch (MET-13680)"
        )
        return parked
    }

    /**
     * Creates a concrete [FullscreenAd] subclass for the given ad unit and mediation type.
     *
     * @param overrideBidFloorKey The KV key for runtime bid floor override, or null if disabled.
     * @param pending Publisher parameters buffered for this adUnit before its
     *   instance existed (holdout only).
     * @return A [FullscreenAd] instance
     */
    private fun createInterstitialAd(
        adUnit: AdUnit,
        overrideBidFloorKey: String?,
        pending: PendingParameters?
    ): FullscreenAd {
        return when (mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> ApplovinInterstitialAd(
                adUnitId = adUnit.adUnitId,
                // A fallback unit never has auto-retry or back-to-back ads disabled.
                disableAutoRetry = !adUnit.isFallback && adUnit.adUnitId in autoRetryDisabledAdUnitIds,
                disableBackToBack = !adUnit.isFallback && adUnit.adUnitId in backToBackDisabledAdUnitIds,
                overrideBidFloor = adUnit.overrideBidFloor,
                overrideBidFloorKey = overrideBidFloorKey,
                bidFloor = adUnit.bidFloor,
                isFallback = adUnit.isFallback,
                context = context,
                reviewReporter = reviewReporter,
                expirationReporter = expirationReporter,
                adProvider = maxInterstitialProvider?.let { { it(adUnit.adUnitId) } },
                initialExtraParameters = pending?.extra.orEmpty(),
                initialLocalExtraParameters = pending?.localExtra.orEmpty(),
            )

            // LevelPlay receives no pending parameters; lookupOrBuffer never buffers for
            // LevelPlay, so nothing is lost here.
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> LevelPlayInterstitialAd(
                context = context,
                adUnitId = adUnit.adUnitId,
                bidFloor = adUnit.bidFloor,
                overrideBidFloor = adUnit.overrideBidFloor,
                isFallback = adUnit.isFallback,
                onCountryReceived = onCountryReceived,
                // Revenue comes from LevelPlay's impression listeners, which the ad adds on show.
                addImpressionListener = LevelPlay::addImpressionDataListener,
                removeImpressionListener = LevelPlay::removeImpressionDataListener,
            )
        }
    }

    private fun createRewardedAd(
        adUnit: AdUnit,
        overrideBidFloorKey: String?,
        pending: PendingParameters?
    ): FullscreenAd {
        return when (mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> ApplovinRewardedAd(
                adUnitId = adUnit.adUnitId,
                // A fallback unit never has auto-retry or back-to-back ads disabled.
                disableAutoRetry = !adUnit.isFallback && adUnit.adUnitId in autoRetryDisabledAdUnitIds,
                disableBackToBack = !adUnit.isFallback && adUnit.adUnitId in backToBackDisabledAdUnitIds,
                overrideBidFloor = adUnit.overrideBidFloor,
                overrideBidFloorKey = overrideBidFloorKey,
                bidFloor = adUnit.bidFloor,
                isFallback = adUnit.isFallback,
                context = context,
                reviewReporter = reviewReporter,
                expirationReporter = expirationReporter,
                adProvider = maxRewardedProvider?.let { { it(adUnit.adUnitId) } },
                initialExtraParameters = pending?.extra.orEmpty(),
                initialLocalExtraParameters = pending?.localExtra.orEmpty(),
            )

            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> LevelPlayRewardedAd(
                context = context,
                adUnitId = adUnit.adUnitId,
                bidFloor = adUnit.bidFloor,
                overrideBidFloor = adUnit.overrideBidFloor,
                isFallback = adUnit.isFallback,
                onCountryReceived = onCountryReceived,
                // Revenue comes from LevelPlay's impression listeners, which the ad adds on show.
                addImpressionListener = LevelPlay::addImpressionDataListener,
                removeImpressionListener = LevelPlay::removeImpressionDataListener,
            )
        }
    }

    override fun newAdLoadId(): String = uniqueIdGenerator()

    override suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isHoldout: Boolean,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit
    ): FullscreenAd? {
        // Snapshot consent right before the load.
        ad.consentSnapshot = consentSnapshotProvider()
        // consentSnapshot must be set before loadAd so the load sees the current consent state.
        val loadSuccess = ad.loadAd(adLoadId, requestId)
        // Bid floor label shared by the success and failure log lines.
        val bidLabel = ad.overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=${ad.bidFloor}"
        if (loadSuccess) {
            // latency is in milliseconds; for example 1500 is logged as 1.5s, and a null latency
            // is logged as null.
            val adLatency = ad.latency?.toDuration(DurationUnit.MILLISECONDS)
            GarsavanLogger.info(
                TAG,
                "Load success ($adLatency) $adFormatType ad from placement format $placementFormatType with adUnitId: ${ad.adUnitId} ($bidLabel), cpm: ${ad.revenue?.times(1000)}"
            )
            trackAdSequentialCall(ad, placementFormatType, isHoldout, null)
        } else {
            val errorMsg = "Load failed $adFormatType ad from placement format $placementFormatType with adUnitId: ${ad.adUnitId} ($bidLabel). Reason: ${ad.loadErrorMsg}"
            GarsavanLogger.info(TAG, errorMsg)
            // The failure message is passed to tracking as the error; a null error argument marks
            // a success.
            trackAdSequentialCall(ad, placementFormatType, isHoldout, errorMsg)
        }

        // Returns null on failure, so callers treat null as "not loaded" and keep the instance in
        // the map for reuse.
        return if (loadSuccess) ad else null
    }

    // The highest score wins; with equal scores the earlier ad is kept.
    override fun findHighestCpmAd(adFormatType: GarsavanAdFormatType, loadedAds: List<FullscreenAd>): FullscreenAd? {
        // An empty list gives null rather than an exception from first().
        if (loadedAds.isEmpty()) return null

        // Revenue, or the bid floor when the revenue is zero.
        fun FullscreenAd.score(): Double = (revenue ?: Double.MIN_VALUE).let { if (it == 0.0) bidFloor else it }

        var highest = loadedAds.first()
        var highestScore = highest.score()
        for (candidate in loadedAds.drop(1)) {
            val candidateScore = candidate.score()
            // The strict less-than comparison keeps the earlier ad on a tie. compareTo is used
            // rather than <, so NaN scores rank above every other value instead of always
            // comparing false.
            if (highestScore.compareTo(candidateScore) < 0) {
                highest = candidate
                highestScore = candidateScore
            }
        }

        GarsavanLogger.info(
            TAG,
            "Selected ad ${highest.adUnitId} with revenue=${highest.revenue} and bidFloor=${highest.bidFloor}"
        )

        return highest
    }

    private class PendingParameters {
        val extra = LinkedHashMap<String, String?>()
        val localExtra = LinkedHashMap<String, Any?>()
    }

    companion object {
        private const val TAG = "AdInstanceManager"
    }
}
