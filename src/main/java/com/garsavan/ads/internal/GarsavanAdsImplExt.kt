package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ServedAdSnapshot
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.repository.logAdClickedEvent
import com.garsavan.ads.internal.repository.logAdHiddenEvent
import com.garsavan.ads.internal.repository.logAdShowFailedEvent
import com.garsavan.ads.internal.repository.logEstimatedAdRevenueEvent
import com.garsavan.ads.internal.repository.trackAdShowFailedDueToInitializationError
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.repository.ConfigInitResult
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger

private const val TAG = "GarsavanAds"

/**
 * Starts the ads once the config is known: the mediation settings reach the ad instances before
 * any is built, consent set earlier reaches the mediation SDK, then that SDK initializes.
 */
internal suspend fun runInit(configResult: Any?, ads: GarsavanAdsImpl, userId: String) {
    // A null result or one of another type leaves the adapter's mediation settings untouched. Both
    // fields must be present for them to be applied.
    val result = configResult as? ConfigInitResult
    val mediationSettings = result?.mediationSettings
    val registeredAdUnits = result?.registeredAdUnits
    if (mediationSettings != null && registeredAdUnits != null) {
        ads.fullscreenAdapter.configureMediationSettings(mediationSettings, registeredAdUnits)
    }
    // This runs before initializeSdk so the SDK starts with the user's choices. applyTo does
    // nothing unless DependencyContainer.mediationType is already set, so that must happen first.
    DependencyContainer.privacySettings.applyTo(DependencyContainer.context)
    // A failed init comes back as a Result and is only logged, never rethrown, so runInit returns
    // normally either way.
    ads.mediationInitializer.initializeSdk(ads.mediationInfo.key, userId)
        .onSuccess { GarsavanLogger.info(TAG, "${ads.mediatorName} initialized") }
        .onFailure { GarsavanLogger.error(TAG, "${ads.mediatorName} initialization failed: ${it.message}", it) }
}

/**
 * initOutcome is read when this runs, not when the click happened.
 */
internal suspend fun GarsavanAdsImpl.trackClick(ad: GarsavanAdInternal, isHoldout: Boolean) {
    eventRepository.logAdClickedEvent(
        ad.requestId, ad.adLoadId, ad.placementTag, ad.adUnitId, ad.adFormat, ad.networkName, ad.creativeId,
        isHoldout, configRepository.initOutcome,
    )
}

internal suspend fun GarsavanAdsImpl.trackHidden(ad: GarsavanAdInternal, isHoldout: Boolean) {
    eventRepository.logAdHiddenEvent(
        ad.requestId, ad.adLoadId, ad.placementTag, ad.adUnitId, ad.adFormat, ad.networkName, ad.creativeId,
        isHoldout, configRepository.initOutcome,
    )
}

/** Bid floor, fallback flag and consent come from what was served when the show started. */
internal suspend fun GarsavanAdsImpl.trackRevenue(
    event: ShowEvent.Revenue,
    adFormatType: GarsavanAdFormatType,
    servedAd: ServedAdSnapshot,
    isHoldout: Boolean,
) {
    // A fresh consent snapshot is taken only when the served snapshot has none, as in the blank
    // ServedAdSnapshot of a show with nothing served. The bid floor likewise prefers the served
    // value over the event ad's.
    val ad = event.garsavanAd
    eventRepository.logEstimatedAdRevenueEvent(
        ad.requestId, ad.adLoadId, ad.placementTag, ad.adUnitId, ad.adFormat, ad.networkName, ad.revenue,
        ad.creativeId, isHoldout, configRepository.initOutcome,
        placementFormat = adFormatType.name,
        mediatorCountryCode = mediationInitializer.countryCode,
        mediator = mediatorName,
        consent = servedAd.consentSnapshot ?: consentSnapshotProvider(),
        overrideBidFloor = servedAd.overrideBidFloor ?: ad.overrideBidFloor,
        isFallback = servedAd.isFallback,
    )
}

/** With nothing served the ad is empty, so the format and unit come from the request. */
internal suspend fun GarsavanAdsImpl.trackShowFailure(
    ad: GarsavanAdInternal,
    adFormatType: GarsavanAdFormatType,
    isHoldout: Boolean,
    event: ShowEvent.Failed,
) {
    eventRepository.logAdShowFailedEvent(
        ad.requestId, ad.adLoadId, ad.adFormat.ifEmpty { adFormatType.name }, ad.networkName, ad.creativeId,
        isHoldout, configRepository.initOutcome, event.error.message,
        cpmFloorAdUnitId = ad.adUnitId.ifEmpty { null } ?: event.error.adUnitId,
    )
}

/** Reports a show refused because the mediation SDK is not initialized. */
internal fun showAdFailureTracker(eventRepository: EventRepository): suspend (String, String, InitOutcome?, Boolean) -> Unit =
    { adFormat, errorMsg, initOutcome, isHoldout ->
        eventRepository.trackAdShowFailedDueToInitializationError(adFormat, errorMsg, initOutcome, isHoldout)
    }

/** Hands a load refused before mediation init to [track] as (format, error, outcome, holdout, mediator). */
internal suspend fun reportSequentialCallError(
    track: (suspend (String, String, InitOutcome?, Boolean, String) -> Unit)?,
    adFormatType: GarsavanAdFormatType,
    error: String,
    ads: GarsavanAdsImpl,
    isHoldout: Boolean,
) {
    // With no tracker nothing is reported. The mediator name is added here, so callers supply only
    // the format and error.
    track?.invoke(adFormatType.name, error, ads.configRepository.initOutcome, isHoldout, ads.mediatorName)
}

/** Hands a show refused before mediation init to [track] as (format, error, outcome, holdout). */
internal suspend fun reportAdShowError(
    track: (suspend (String, String, InitOutcome?, Boolean) -> Unit)?,
    adFormatType: GarsavanAdFormatType,
    error: String,
    ads: GarsavanAdsImpl,
    isHoldout: Boolean,
) {
    // Unlike the load report, no mediator name is passed.
    track?.invoke(adFormatType.name, error, ads.configRepository.initOutcome, isHoldout)
}
