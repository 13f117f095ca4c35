/*
 * Converts LevelPlay errors, ad info and impression data into this SDK's ad and error types. It
 * also turns LevelPlay's interstitial and rewarded callbacks into ShowEvents emitted on the ad's
 * showFlow. Revenue events are built from impression data and all others from ad info. Each
 * event's ad takes requestId, adLoadId, unit, format and bid floor from the instance rather than
 * from LevelPlay.
 */
package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdInternalDto
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData

/**
 * A null message is built from the code, e.g. code 42 becomes "LevelPlay error 42". The unit id is
 * the caller's, not LevelPlay's.
 */
internal fun LevelPlayAdError.toGarsavanAdError(adUnitId: String): GarsavanAdError =
    GarsavanAdError(errorMessage ?: "LevelPlay error $errorCode", adUnitId, code = errorCode)

/** Passes the ad's country on, when LevelPlay reported one. */
internal fun LevelPlayAdInfo.notifyCountry(onCountryReceived: ((String) -> Unit)?) {
    // Null or blank countries are dropped, and nothing happens when no callback is given.
    country?.takeIf { it.isNotBlank() }?.let { onCountryReceived?.invoke(it) }
}

/** LevelPlay reports no latency, network placement or waterfall. */
internal fun LevelPlayAdInfo.toGarsavanAdInternal(
    requestId: String?,
    adLoadId: String?,
    adUnitId: String,
    adFormat: String,
    overrideBidFloor: Double? = null,
): GarsavanAdInternal = GarsavanAdInternalDto(
    requestId, adLoadId, adUnitId, revenue, adNetwork, placementName, adFormat, creativeId, null, null,
    precision?.takeIf { it.isNotBlank() }, null, overrideBidFloor,
)

/**
 * Same mapping as from ad info, but the placement comes from the impression; a blank precision
 * becomes null.
 */
internal fun LevelPlayImpressionData.toGarsavanAdInternal(
    requestId: String?,
    adLoadId: String?,
    adUnitId: String,
    adFormat: String,
    overrideBidFloor: Double? = null,
): GarsavanAdInternal = GarsavanAdInternalDto(
    requestId, adLoadId, adUnitId, revenue, adNetwork, placement, adFormat, creativeId, null, null,
    precision?.takeIf { it.isNotBlank() }, null, overrideBidFloor,
)

// The show events carry the instance's ids and format ("INTER" / "REWARD").
private fun FullscreenAd.from(info: LevelPlayAdInfo) = info.toGarsavanAdInternal(requestId, adLoadId, adUnitId, adFormat, overrideBidFloor)
/**
 * The instance's values are read when the event is built, so they are its ids at that moment.
 */
private fun FullscreenAd.from(data: LevelPlayImpressionData) = data.toGarsavanAdInternal(requestId, adLoadId, adUnitId, adFormat, overrideBidFloor)

/**
 * Interstitial callbacks map as displayed to Success, display failed to Failed, clicked to
 * Clicked, closed to Hidden and impression to Revenue. emit suspends, so they must run in a
 * coroutine.
 */
internal suspend fun LevelPlayInterstitialAd.handleAdDisplayed(info: LevelPlayAdInfo) = showFlow.emit(ShowEvent.Success(from(info)))
/**
 * The error takes the instance's adUnitId, since the callback supplies none.
 */
internal suspend fun LevelPlayInterstitialAd.handleAdDisplayFailed(info: LevelPlayAdInfo, error: LevelPlayAdError) =
    showFlow.emit(ShowEvent.Failed(from(info), error.toGarsavanAdError(adUnitId)))
internal suspend fun LevelPlayInterstitialAd.handleAdClicked(info: LevelPlayAdInfo) = showFlow.emit(ShowEvent.Clicked(from(info)))
internal suspend fun LevelPlayInterstitialAd.handleAdClosed(info: LevelPlayAdInfo) = showFlow.emit(ShowEvent.Hidden(from(info)))
internal suspend fun LevelPlayInterstitialAd.handleImpressionSuccess(data: LevelPlayImpressionData) = showFlow.emit(ShowEvent.Revenue(from(data)))

/**
 * The rewarded versions take the ad as a parameter but map the same way, with one extra event for
 * the reward.
 */
internal suspend fun onAdDisplayedCoroutine(ad: LevelPlayRewardedAd, info: LevelPlayAdInfo) = ad.showFlow.emit(ShowEvent.Success(ad.from(info)))
internal suspend fun onAdDisplayFailedCoroutine(ad: LevelPlayRewardedAd, info: LevelPlayAdInfo, error: LevelPlayAdError) =
    ad.showFlow.emit(ShowEvent.Failed(ad.from(info), error.toGarsavanAdError(ad.adUnitId)))
internal suspend fun onAdClickedCoroutine(ad: LevelPlayRewardedAd, info: LevelPlayAdInfo) = ad.showFlow.emit(ShowEvent.Clicked(ad.from(info)))
/**
 * Reward exists only on rewarded ads; the showing-state mirror ignores it.
 */
internal suspend fun onAdRewardedCoroutine(ad: LevelPlayRewardedAd, info: LevelPlayAdInfo) = ad.showFlow.emit(ShowEvent.Reward(ad.from(info)))
/**
 * Hidden, like Failed, ends the show for emitShowingStateEvents.
 */
internal suspend fun onAdClosedCoroutine(ad: LevelPlayRewardedAd, info: LevelPlayAdInfo) = ad.showFlow.emit(ShowEvent.Hidden(ad.from(info)))
internal suspend fun onImpressionSuccessCoroutine(ad: LevelPlayRewardedAd, data: LevelPlayImpressionData) =
    ad.showFlow.emit(ShowEvent.Revenue(ad.from(data)))
