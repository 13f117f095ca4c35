package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal

/**
 * Per-format-type ad loading strategy.
 */
internal interface LoadingStrategy {
    /**
     * Starts loading ads for [adFormatType].
     * What begins loading depends on the strategy implementation.
     */
    fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (ad: GarsavanAdInternal, adFormatType: GarsavanAdFormatType, isHoldout: Boolean, message: String?) -> Unit,
        trackCooldownSkip: (adUnitId: String, format: String, requestId: String, overrideBidFloor: Double?) -> Unit
    )

    /** Stops loading for [adFormatType]. */
    fun stopLoading(adFormatType: GarsavanAdFormatType)

    /** Stops all loading for all format types. */
    fun stopAll()

    /** Returns true if a loaded ad is available for [adFormatType]. */
    fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean

    /** Returns the best loaded ad for [adFormatType], or null. */
    fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd?

    /** Suspends until a loaded ad is available for [adFormatType]. */
    suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd

    /** Called after an ad is shown for [adFormatType]. */
    fun onAdShown(adFormatType: GarsavanAdFormatType)
}
