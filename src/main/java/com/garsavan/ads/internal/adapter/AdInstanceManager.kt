package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit

/**
 * Interface for managing ad instances across different ad formats.
 *
 * This interface defines the contract for creating, loading, and managing ad instances.
 */
internal interface AdInstanceManager {

    /**
     * Map of interstitial ad instances per ad unit ID.
     * Keys are ad unit IDs, values are the corresponding ad instances.
     */
    val interstitialInstances: Map<String, FullscreenAd>

    /**
     * Map of rewarded ad instances per ad unit ID.
     * Keys are ad unit IDs, values are the corresponding ad instances.
     */
    val rewardedInstances: Map<String, FullscreenAd>

    /**
     * Interstitial ad unit order list from dashboard.
     */
    val interstitialAdUnitOrderList: List<String>

    /**
     * Rewarded ad unit order list from dashboard.
     */
    val rewardedAdUnitOrderList: List<String>

    /**
     * Generate a unique adLoadId for a new ad load session.
     */
    fun newAdLoadId(): String

    /**
     * Create or get existing ad instances for the requested ad units.
     *
     * @param adUnits Garsavan ad units registered by the backend.
     * @param adFormatType Ad format type of the [adUnits].
     * @param placementFormat Ad format type of the placement the publisher asked for.
     * @param loadingStrategy Loading strategy to apply to the ad instances.
     * @return List of ad instances.
     */
    fun createOrGetAdInstance(adUnits: List<AdUnit>, adFormatType: GarsavanAdFormatType, placementFormat: GarsavanAdFormatType, loadingStrategy: String): List<FullscreenAd>?

    /**
     * Enable back-to-back configuration for the given ad unit IDs.
     */
    fun configureBackToBackForAdUnitIds(adUnits: List<String>)

    /**
     * Configure Applovin Auto Retry for the given ad unit IDs.
     */
    fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>)

    /**
     * Find the highest CPM ad from a list of loaded ads.
     *
     * @param adFormatType The ad format type of the loaded ads.
     * @param loadedAds List of ads to compare.
     * @return The ad with the highest CPM.
     */
    fun findHighestCpmAd(adFormatType: GarsavanAdFormatType, loadedAds: List<FullscreenAd>): FullscreenAd?

    /**
     * Sets an extra parameter on the instances of the given ad unit.
     *
     * @param adUnitId ID of the ad unit to update.
     * @param key ID under which to store the parameter.
     * @param value The value for the given ID.
     */
    fun setExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?)

    /**
     * Sets a local extra parameter on the instances of the given ad unit.
     *
     * @param adUnitId ID of the ad unit to update.
     * @param key ID under which to store the parameter.
     * @param value The value for the given ID.
     */
    fun setLocalExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?)

    /**
     * Start loading the given ad.
     *
     * @param adFormatType Garsavan ad format type of the ad.
     * @param placementFormatType Ad format type of the placement used to create the ad.
     * @param ad Ad to start loading.
     * @param isHoldout For Garsavan internal use only
     * @param adLoadId Used for Garsavan internal analytics – the Garsavan [FullscreenAd] and the Mediated Ad share
     *   the same adLoadId.
     * @param requestId Identifier of the load request.
     * @param trackAdSequentialCall Callback used to emit AD_SEQUENTIAL_CALL.
     * @return Return the ad once loaded.
     */
    suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isHoldout: Boolean,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: ((GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit),
    ): FullscreenAd?
}
