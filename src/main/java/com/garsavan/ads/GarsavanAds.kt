package com.garsavan.ads

import android.app.Activity
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.di.DependencyContainer

/**
 * The ads API (`GarsavanSdk.getAds()`): banners and MRECs, interstitial and rewarded loads and
 * shows, their extra parameters and the MAX functions.
 */
interface GarsavanAds {
    /** The AppLovin MAX functions; they throw IllegalArgumentException under other mediation. */
    fun getMax(): GarsavanApplovinFunctions

    fun createBannerAdView(adUnitId: String): GarsavanAdView
    fun createMrecAdView(adUnitId: String): GarsavanAdView

    fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback)
    fun loadInterstitial(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)
    fun showInterstitial(activity: Activity, adUnitId: String, placement: String?, customData: String?, callback: GarsavanAdsShowCallback)
    fun isInterstitialReady(adUnitId: String): Boolean
    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?)
    fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?)
    /**
     * The callback takes no ad unit id, so one callback covers every interstitial ad unit.
     */
    fun setInterstitialExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?)

    fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback)
    fun loadRewarded(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)
    fun showRewarded(activity: Activity, adUnitId: String, placement: String?, customData: String?, callback: GarsavanAdsShowCallback)
    fun isRewardedReady(adUnitId: String): Boolean
    fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?)
    fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?)
    /**
     * As with interstitials, one callback covers every rewarded ad unit.
     */
    fun setRewardedExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?)

    companion object {
        /** Read for each revenue event of a fullscreen show. */
        @Volatile
        var revenueCallbackDelivery: CallbackDelivery = CallbackDelivery.MAIN_THREAD
            // Private, so Kotlin and Java callers both change the value through
            // setRevenueCallbackDelivery.
            private set

        // @JvmStatic lets Java call GarsavanAds.setRevenueCallbackDelivery directly, without going
        // through Companion. The value is read per event, so a change also affects later revenue
        // events of a show already running.
        @JvmStatic
        fun setRevenueCallbackDelivery(delivery: CallbackDelivery) {
            revenueCallbackDelivery = delivery
        }

        /** Consent and do-not-sell; usable before the SDK is initialized. */
        @JvmStatic
        fun getPrivacySettings(): PrivacySettings = DependencyContainer.privacySettings
    }
}
