package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * This is the mediation-adapter contract used for loading, showing and configuring fullscreen ad
 * formats.
 */
internal interface FullscreenAdapter {

    companion object {
        /**
         * This is one shared exception instance, so its stack trace belongs to the first creation
         * rather than to each throw.
         */
        val noAdAvailableException: Exception = Exception("No ad available")

        /**
         * Global flow indicating if any ad is currently showing.
         */
        val isAdShowingFlow: MutableSharedFlow<Boolean> = MutableSharedFlow()
    }

    /**
     * The exception message is taken from error.message, and the full error stays available to the
     * caller.
     */
    class AdLoadFailedException(val error: GarsavanAdError) : Exception(error.message)

    /** Configures the adapter with the mediation settings and registered ad units. */
    fun configureMediationSettings(mediationSettings: MediationSettings, registeredAdUnits: AdUnitsRegistered)

    /** Whether an ad is ready for the given format and ad unit. */
    fun isReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean

    /** Per-adapter generic show primitive. */
    fun show(adFormatType: GarsavanAdFormatType, activity: Activity, adUnitId: String?, placementId: String?, customData: String?): ShowSession

    /** Per-adapter generic trial-ad load primitive. */
    suspend fun loadTrial(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: ((GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit),
        // Cooldown-skip telemetry hook.
        trackCooldownSkip: ((String, String, String, Double?) -> Unit),
    ): FullscreenAd

    /**
     * Per-adapter shown notice.
     */
    fun notifyShown(adFormatType: GarsavanAdFormatType)

    /**
     * Failures come back in the Result instead of being thrown.
     */
    suspend fun loadHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: AdUnit,
        requestId: String,
        trackAdSequentialCall: ((GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit),
    ): Result<GarsavanAdInternal>

    // MARK: - Extra Parameters

    /**
     * Sets a local extra parameter on an ad loader.
     * @param adUnitId the ad unit Id
     * @param key ID under which to store the parameter
     * @param value The value for the given ID
     */
    fun setLocalExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?)

    /**
     * Sets an extra parameter on ad instances.
     * @param adUnitId the ad unit Id
     * @param key ID under which to store the parameter
     * @param value The value for the given ID
     */
    fun setExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?)
}
