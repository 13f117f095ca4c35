package com.garsavan.unity_bridge

import android.app.Activity
import com.applovin.sdk.AppLovinSdkConfiguration
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.CallbackDelivery
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsExpirationCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanAdsShowCmpCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.garsavan.unity_bridge.internal.UnityBanners
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Unity Bridge Facade Object
 * 
 * This object provides an interface for Unity (and other cross-platform
 * frameworks) to interact with the Garsavan SDK. Complex data is passed as JSON strings.
 * 
 * Usage:
 * UnityBridge.initializeWithUnitySdkVersion(...) as a jvm static method from Unity
 * UnityBridge.loadInterstitial(...) as a jvm static method from Unity
 */
object UnityBridge {

    private const val TAG = "UnityBridge"

    private val activity: Activity
        get() = UnityPlayer.currentActivity

    /**
     * Created lazily on first banner call, so the host activity captured is the one current at
     * that first call, not at bridge load.
     */
    private val bannerManager: UnityBanners by lazy {
        UnityBanners(
            hostActivity = activity,
            isMrec = false
        )
    }

    /**
     * Kept separate from the banner manager so MREC and banner ad units are tracked independently
     * even if they share an ad unit id.
     */
    private val mrecManager: UnityBanners by lazy {
        UnityBanners(
            hostActivity = activity,
            isMrec = true
        )
    }

    @JvmStatic
    @Synchronized
    fun initializeWithUnitySdkVersion(
        initConfigJson: String,
        mediationInfoJson: String?,
        callback: GarsavanInitCallback,
        cmpFlowSettingsJson: String?,
        onCmpFlowComplete: GarsavanAdsShowCmpCallback?,
        unitySdkVersion: String?
    ) {
        // Parsing order matters: CMP settings failures are tolerated, but parseInitConfig throws,
        // so an invalid init config stops here before any SDK state is set.
        val cmpFlowSettings = parseCmpFlowSettings(cmpFlowSettingsJson)
        val initConfig = parseInitConfig(initConfigJson)
        val mediationInfo = if (mediationInfoJson != null) {
            parseMediationInfo(mediationInfoJson)
        } else null
        // A blank Unity version is normalised to null so the SDK never records an empty version
        // string.
        val normalizedUnitySdkVersion = unitySdkVersion?.takeIf { it.isNotBlank() }
        GarsavanLogger.info(
            TAG,
            "initializeWithUnitySdkVersion: ${initConfig.appId}" +
                " (analytics-only: ${mediationInfo == null}, cmp=${cmpFlowSettings != null}," +
                " unity=${normalizedUnitySdkVersion ?: "n/a"})"
        )
        // The provider is a lambda that reads UnityPlayer.currentActivity on each call, so later
        // consumers get whichever activity is current at that moment and not the one present
        // during init.
        DependencyContainer.currentActivityProvider = { activity }
        GarsavanSdk.initialize(
            context = activity.applicationContext,
            initConfig = initConfig,
            mediationInfo = mediationInfo,
            callback = callback,
            cmpFlowSettings = cmpFlowSettings,
            onCmpFlowComplete = onCmpFlowComplete?.let { onCmp -> { isSuccess -> onCmp.onComplete(isSuccess) } },
            unitySdkVersion = normalizedUnitySdkVersion
        )
    }

    // Banner APIs
    @JvmStatic
    @Synchronized
    fun createBannerWithPosition(
        adUnitId: String,
        position: String,
        callback: GarsavanAdsAdViewCallback
    ) {
        val adViewPosition = UnityBanners.AdViewPosition.fromString(position)
        bannerManager.createAdView(adUnitId, adViewPosition, callback)
    }
    
    @JvmStatic
    @Synchronized
    fun createBannerWithCoords(
        adUnitId: String,
        xCoordinate: Double,
        yCoordinate: Double,
        callback: GarsavanAdsAdViewCallback
    ) {
        bannerManager.createAdView(adUnitId, xCoordinate, yCoordinate, callback)
    }

    @JvmStatic
    @Synchronized
    fun showBanner(adUnitId: String) {
        bannerManager.show(adUnitId)
    }
    
    @JvmStatic
    @Synchronized
    fun hideBanner(adUnitId: String) {
        bannerManager.hide(adUnitId)
    }
    
    @JvmStatic
    @Synchronized
    fun loadBanner(adUnitId: String) {
        bannerManager.load(adUnitId)
    }
    
    @JvmStatic
    @Synchronized
    fun startBannerAutoRefresh(adUnitId: String) {
        bannerManager.startAutoRefresh(adUnitId)
    }
    
    @JvmStatic
    @Synchronized
    fun stopBannerAutoRefresh(adUnitId: String) {
        bannerManager.stopAutoRefresh(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun destroyBanner(adUnitId: String) {
        bannerManager.destroy(adUnitId)
    }
    
    @JvmStatic
    @Synchronized
    fun setBannerWidth(
        adUnitId: String,
        widthDp: Float
    ) {
        bannerManager.setWidth(adUnitId, widthDp)
    }
    
    @JvmStatic
    @Synchronized
    fun getAdaptiveBannerHeight(widthDp: Double): Double {
        return bannerManager.getAdaptiveBannerHeight(widthDp)
    }
    
    @JvmStatic
    @Synchronized
    fun getBannerLayout(adUnitId: String): String {
        return bannerManager.getAdViewLayout(adUnitId)
    }
    
    @JvmStatic
    @Synchronized
    fun setBannerBackgroundColor(adUnitId: String, hexColorCode: String) {
        bannerManager.setBackgroundColor(adUnitId, hexColorCode)
    }

    @JvmStatic
    @Synchronized
    fun setBannerPlacement(adUnitId: String, placement: String?) {
        bannerManager.setPlacement(adUnitId, placement)
    }

    @JvmStatic
    @Synchronized
    fun updateBannerPosition(adUnitId: String, position: String) {
        bannerManager.updateAdPosition(adUnitId, position)
    }
    
    @JvmStatic
    @Synchronized
    fun updateBannerPositionCoordinates(adUnitId: String, xCoordinate: Double, yCoordinate: Double) {
        bannerManager.updateAdPosition(adUnitId, xCoordinate, yCoordinate)
    }

    @JvmStatic
    @Synchronized
    fun setBannerExtraParameter(adUnitId: String, key: String, value: String?) {
        bannerManager.setExtraParameterForKey(adUnitId, key, value)
    }

    @JvmStatic
    @Synchronized
    fun setBannerLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        // Unity passes structured values as JSON strings; see parseJsonIfString for how empty or
        // malformed input collapses to null.
        val parsedValue = parseJsonIfString(value)
        bannerManager.setLocalExtraParameterForKey(adUnitId, key, parsedValue)
    }

    /**
     * Sets custom data for a banner ad unit.
     * @param adUnitId The ad unit ID identifying the banner
     * @param value Custom data string to associate with the banner
     */
    @JvmStatic
    @Synchronized
    fun setBannerCustomData(adUnitId: String, value: String?) {
        bannerManager.setCustomData(adUnitId, value)
    }

    // Mrec APIs
    @JvmStatic
    @Synchronized
    fun createMrecWithPosition(
        adUnitId: String,
        position: String,
        callback: GarsavanAdsAdViewCallback
    ) {
        val adViewPosition = UnityBanners.AdViewPosition.fromString(position)
        mrecManager.createAdView(adUnitId, adViewPosition, callback)
    }
    
    @JvmStatic
    @Synchronized
    fun createMrecWithCoords(
        adUnitId: String,
        xCoordinate: Double,
        yCoordinate: Double,
        callback: GarsavanAdsAdViewCallback
    ) {
        mrecManager.createAdView(adUnitId, xCoordinate, yCoordinate, callback)
    }

    @JvmStatic
    @Synchronized
    fun showMrec(adUnitId: String) {
        mrecManager.show(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun hideMrec(adUnitId: String) {
        mrecManager.hide(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun loadMrec(adUnitId: String) {
        mrecManager.load(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun startMrecAutoRefresh(adUnitId: String) {
        mrecManager.startAutoRefresh(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun stopMrecAutoRefresh(adUnitId: String) {
        mrecManager.stopAutoRefresh(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun destroyMrec(adUnitId: String) {
        mrecManager.destroy(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun setMrecPlacement(adUnitId: String, placement: String?) {
        mrecManager.setPlacement(adUnitId, placement)
    }

    @JvmStatic
    @Synchronized
    fun getMrecLayout(adUnitId: String): String {
        return mrecManager.getAdViewLayout(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun updateMrecPosition(adUnitId: String, position: String) {
        mrecManager.updateAdPosition(adUnitId, position)
    }
    
    @JvmStatic
    @Synchronized
    fun updateMrecPositionCoordinates(adUnitId: String, xCoordinate: Double, yCoordinate: Double) {
        mrecManager.updateAdPosition(adUnitId, xCoordinate, yCoordinate)
    }

    @JvmStatic
    @Synchronized
    fun setMrecExtraParameter(adUnitId: String, key: String, value: String?) {
        mrecManager.setExtraParameterForKey(adUnitId, key, value)
    }

    @JvmStatic
    @Synchronized
    fun setMrecLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        val parsedValue = parseJsonIfString(value)
        mrecManager.setLocalExtraParameterForKey(adUnitId, key, parsedValue)
    }

    /**
     * Sets custom data for an MREC ad unit.
     * @param adUnitId The ad unit ID identifying the MREC
     * @param value Custom data string to associate with the MREC
     */
    @JvmStatic
    @Synchronized
    fun setMrecCustomData(adUnitId: String, value: String?) {
        mrecManager.setCustomData(adUnitId, value)
    }

    // Analytics APIs

    /**
     * Logs a purchase event to track revenue and transactions.
     * 
     * @param productId The ID of the purchased product
     * @param currencyCode The currency code of the purchase (e.g., "USD", "EUR")
     * @param totalAmount The total amount of the purchase
     * @param status The status of the purchase
     * @param errorCode The error code of the purchase - nullable
     * @param referenceId The reference ID of the purchase - nullable
     * @param customPayloadJson Additional payload data as JSON string - nullable
     */
    @JvmStatic
    @Synchronized
    fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?
    ) {
        GarsavanSdk.getAnalytics().logPurchaseEvent(
            productId,
            currencyCode,
            totalAmount,
            status,
            errorCode,
            referenceId,
            customPayloadJson
        )
    }
    
    /**
     * Logs a session start event to track app session information.
     * 
     * @param customPayloadJson Additional payload data as JSON string - nullable
     */
    @JvmStatic
    @Synchronized
    fun logSessionStartEvent(customPayloadJson: String?) {
        GarsavanSdk.getAnalytics().logSessionStartEvent(customPayloadJson)
    }
    
    /**
     * Logs an install event to track app installation.
     * 
     * @param customPayloadJson Additional payload data as JSON string - nullable
     */
    @JvmStatic
    @Synchronized
    fun logInstallEvent(customPayloadJson: String?) {
        GarsavanSdk.getAnalytics().logInstallEvent(customPayloadJson)
    }
    
    /**
     * Logs an impression event to track ad impressions and revenue.
     * 
     * @param value The revenue value of the impression
     * @param type The ad type
     * @param mediator The mediator name
     * @param source The ad source
     * @param placement The ad placement - nullable
     * @param customPayloadJson Additional payload data as JSON string - nullable
     */
    @JvmStatic
    @Synchronized
    fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?
    ) {
        GarsavanSdk.getAnalytics().logImpressionEvent(
            value,
            type,
            mediator,
            source,
            placement,
            customPayloadJson
        )
    }
    
    /**
     * Logs a custom event with flexible type and payload.
     * 
     * @param eventType The type of custom event to log
     * @param customPayloadJson Additional payload data as JSON string - nullable
     */
    @JvmStatic
    @Synchronized
    fun logCustomEvent(eventType: String, customPayloadJson: String?) {
        GarsavanSdk.getAnalytics().logCustomEvent(eventType, customPayloadJson)
    }

    /**
     * Tracks a custom event through MAX.
     *
     * @param eventName The event name.
     * @param parametersJson Optional parameters as a JSON object string, e.g. {"k":"v"} – nullable.
     */
    @JvmStatic
    @Synchronized
    fun trackEvent(eventName: String, parametersJson: String?) {
        // Failures, including an uninitialised SDK, are logged and not rethrown, so a tracking
        // call can never crash the Unity caller.
        runCatching {
            GarsavanSdk.getAds().getMax().trackEvent(eventName, parseStringMap(parametersJson))
        }.onFailure { error ->
            GarsavanLogger.error(TAG, "trackEvent failed: ${error.message}", error)
        }
    }

    /**
     * Sends a full state update event to analytics with the full user state attributes.
     * 
     * @param userStateAttributesJson User state attributes as JSON string (flattened format)
     */
    @JvmStatic
    @Synchronized
    fun logFullStateUpdateEvent(userStateAttributesJson: String) {
        GarsavanSdk.getAnalytics().logFullStateUpdateEvent(userStateAttributesJson)
    }
    
    /**
     * Sends a partial state update event to analytics with partial user state attributes.
     * 
     * @param userStateAttributesJson User state attributes as JSON string (flattened format)
     */
    @JvmStatic
    @Synchronized
    fun logPartialStateUpdateEvent(userStateAttributesJson: String) {
        GarsavanSdk.getAnalytics().logPartialStateUpdateEvent(userStateAttributesJson)
    }

    /**
     * Sets the delivery mode for MAX ad revenue callbacks.
     * Accepts the exact name of a [CallbackDelivery] entry; unknown names are logged and ignored.
     */
    @JvmStatic
    fun setRevenueCallbackDelivery(mode: String) {
        // The match is exact and case-sensitive against the enum entry name.
        val delivery = CallbackDelivery.entries.firstOrNull { it.name == mode }
        if (delivery == null) {
            GarsavanLogger.warn(TAG, "Unknown revenue callback delivery mode: $mode")
            return
        }
        GarsavanAds.setRevenueCallbackDelivery(delivery)
    }

    // Unified Ads APIs

    /**
     * Shows an interstitial ad.
     * 
     * @param adUnitId The ad unit ID for the interstitial ad
     * @param placementId The placement for the interstitial ad
     * @param customData Custom data string to associate with the ad
     * @param callback Callback to handle show events
     */
    @JvmStatic
    fun showInterstitial(
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        GarsavanSdk.getAds().showInterstitial(
            activity = activity,
            adUnitId = adUnitId,
            placement = placementId,
            customData = customData,
            callback = callback
        )
    }

    /**
     * Shows a rewarded ad.
     * 
     * @param adUnitId The ad unit ID for the rewarded ad
     * @param placementId The placement for the rewarded ad
     * @param customData Custom data string to associate with the ad
     * @param callback Callback to handle show events
     */
    @JvmStatic
    fun showRewarded(
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        GarsavanSdk.getAds().showRewarded(
            activity = activity,
            adUnitId = adUnitId,
            placement = placementId,
            customData = customData,
            callback = callback
        )
    }



    /**
     * Set callback for interstitial expired ad reload events.
     * This is fired when a cached ad is expired and being reloaded automatically.
     * 
     * @param callback Callback to handle expired ad reload events
     */
    @JvmStatic
    @Synchronized
    fun setInterstitialExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?) {
        GarsavanSdk.getAds().setInterstitialExpiredAdReloadedCallback(callback)
    }
    
    /**
     * Set callback for rewarded expired ad reload events.
     * This is fired when a cached ad is expired and being reloaded automatically.
     * 
     * @param callback Callback to handle expired ad reload events
     */
    @JvmStatic
    @Synchronized
    fun setRewardedExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?) {
        GarsavanSdk.getAds().setRewardedExpiredAdReloadedCallback(callback)
    }

    /**
     * Loads an interstitial ad with the specified ad unit ID.
     * 
     * @param adUnitId The ad unit ID for the interstitial ad
     * @param callback Callback to handle ad loading events
     */
    @JvmStatic
    @Synchronized
    fun loadInterstitial(
        adUnitId: String, 
        callback: GarsavanAdsLoadCallback
    ) {
        GarsavanSdk.getAds().loadInterstitial(adUnitId, callback)
    }

    /**
     * Loads an interstitial ad with optional bid floor override.
     * 
     * @param adUnitId The ad unit ID for the interstitial ad
     * @param overrideBidFloor Optional bid floor override value (use a negative value to ignore)
     * @param callback Callback to handle ad loading events
     */
    @JvmStatic
    @Synchronized
    fun loadInterstitial(
        adUnitId: String, 
        overrideBidFloor: Double,
        callback: GarsavanAdsLoadCallback
    ) {
        // Any negative floor means no override and sends a null config; zero is a valid floor. For
        // example, -1.0 yields null while 0.0 builds a config with floor 0.0.
        val config = if (overrideBidFloor >= 0) {
            GarsavanAdConfig.Builder()
                .setOverrideBidFloor(overrideBidFloor)
                .build()
        } else null
        GarsavanSdk.getAds().loadInterstitial(adUnitId, config, callback)
    }

    /**
     * Loads a rewarded ad with the specified ad unit ID.
     * 
     * @param adUnitId The ad unit ID for the rewarded ad
     * @param callback Callback to handle ad loading events
     */
    @JvmStatic
    @Synchronized
    fun loadRewarded(
        adUnitId: String, 
        callback: GarsavanAdsLoadCallback
    ) {
        GarsavanSdk.getAds().loadRewarded(adUnitId, callback)
    }

    /**
     * Loads a rewarded ad with optional bid floor override.
     * 
     * @param adUnitId The ad unit ID for the rewarded ad
     * @param overrideBidFloor Optional bid floor override value (use a negative value to ignore)
     * @param callback Callback to handle ad loading events
     */
    @JvmStatic
    @Synchronized
    fun loadRewarded(
        adUnitId: String, 
        overrideBidFloor: Double,
        callback: GarsavanAdsLoadCallback
    ) {
        // Same rule as the interstitial overload: negative disables the override and zero is kept.
        val config = if (overrideBidFloor >= 0) {
            GarsavanAdConfig.Builder()
                .setOverrideBidFloor(overrideBidFloor)
                .build()
        } else null
        GarsavanSdk.getAds().loadRewarded(adUnitId, config, callback)
    }

    /**
     * Checks if the interstitial ad is currently loaded and ready to be presented.
     * 
     * @param adUnitId The ad unit ID to check
     * @return true if the ad is loaded and ready, false otherwise
     */
    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean {
        return GarsavanSdk.getAds().isInterstitialReady(adUnitId)
    }

    /**
     * Checks if the rewarded ad is currently loaded and ready to be presented.
     * 
     * @param adUnitId The ad unit ID to check
     * @return true if the ad is loaded and ready, false otherwise
     */
    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean {
        return GarsavanSdk.getAds().isRewardedReady(adUnitId)
    }

    /**
     * Enables or disables SDK logging.
     * 
     * @param enabled true to enable logs, false to disable
     */
    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        GarsavanLogger.setEnableLogs(enabled)
    }

    /**
     * Sets user consent for personalized ads and data collection.
     * 
     * @param isConsent true if user has given consent, false otherwise
     */
    @JvmStatic
    fun setHasUserConsent(isConsent: Boolean) {
        GarsavanAds.getPrivacySettings().setHasUserConsent(isConsent, activity)
    }

    /**
     * Sets the user's "Do Not Sell" preference.
     * 
     * @param isDoNotSell `true` if the user has opted out of the sale of their data, `false` otherwise.
     */
    @JvmStatic
    fun setDoNotSell(isDoNotSell: Boolean) {
        GarsavanAds.getPrivacySettings().setDoNotSell(isDoNotSell, activity)
    }

    // MAX and Mediation APIs

    /**
     * Sets an extra parameter for an interstitial ad unit.
     * 
     * @param adUnitId The ad unit ID identifying the interstitial
     * @param key The parameter key
     * @param value The parameter value (nullable)
     */
    @JvmStatic
    @Synchronized
    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?) {
        GarsavanSdk.getAds().setInterstitialExtraParameter(adUnitId, key, value)
    }

    /**
     * Sets a local extra parameter for an interstitial ad unit.
     * 
     * @param adUnitId The ad unit ID identifying the interstitial
     * @param key The parameter key
     * @param value The parameter value (nullable)
     */
    @JvmStatic
    @Synchronized
    fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        // Unlike the banner and MREC variants, the value is forwarded without JSON parsing.
        GarsavanSdk.getAds().setInterstitialLocalExtraParameter(adUnitId, key, value)
    }

    /**
     * Sets an extra parameter for a rewarded ad unit.
     * 
     * @param adUnitId The ad unit ID identifying the rewarded ad
     * @param key The parameter key
     * @param value The parameter value (nullable)
     */
    @JvmStatic
    @Synchronized
    fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?) {
        GarsavanSdk.getAds().setRewardedAdExtraParameter(adUnitId, key, value)
    }

    /**
     * Sets a local extra parameter for a rewarded ad unit.
     * 
     * @param adUnitId The ad unit ID identifying the rewarded ad
     * @param key The parameter key
     * @param value The parameter value (nullable)
     */
    @JvmStatic
    @Synchronized
    fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        GarsavanSdk.getAds().setRewardedAdLocalExtraParameter(adUnitId, key, value)
    }

    /**
     * Sets an extra parameter for MAX.
     * 
     * @param key The parameter key
     * @param value The parameter value (nullable)
     */
    @JvmStatic
    @Synchronized
    fun setExtraParameter(key: String, value: String?) {
        GarsavanSdk.getAds().getMax().setExtraParameter(key, value)
    }

    /**
     * Shows the Mediation CMP flow for existing users.
     */
    @JvmStatic
    @Synchronized
    fun showCmpForExistingUser() {
        GarsavanSdk.getAds().getMax().showCmpForExistingUser()
    }

    @JvmStatic
    @Synchronized
    fun showCmpForExistingUserWithCallback(callback: GarsavanAdsShowCmpCallback) {
        GarsavanSdk.getAds().getMax().showCmpForExistingUserWithCallback { success -> callback.onComplete(success) }
    }

    /**
     * Checks if a supported CMP is available.
     * 
     * @return true if a supported CMP is available, false otherwise
     */
    @JvmStatic
    @Synchronized
    fun hasSupportedCmp(): Boolean {
        return GarsavanSdk.getAds().getMax().hasSupportedCmp()
    }

    /**
     * Gets the consent status for a specific TCF2 vendor.
     *
     * @param vendorId The vendor ID to check
     * @return A tri-state value: 1 = has consent, 0 = does not have consent, -1 = unknown
     */
    @JvmStatic
    @Synchronized
    fun getTcfVendorConsentStatus(vendorId: Int): Int {
        return GarsavanSdk.getAds().getMax().getTcfVendorConsentStatus(vendorId).toTriState()
    }

    /**
     * Gets the consent status for a specific TCF2 additional consent provider.
     *
     * @param atpId The ATP ID (GACP vendor ID) to check
     * @return A tri-state value: 1 = has consent, 0 = does not have consent, -1 = unknown
     */
    @JvmStatic
    @Synchronized
    fun getAdditionalConsentStatus(atpId: Int): Int {
        return GarsavanSdk.getAds().getMax().getAdditionalConsentStatus(atpId).toTriState()
    }

    /**
     * Gets the consent status for a specific TCF2 purpose.
     *
     * @param purposeId The purpose ID to check
     * @return A tri-state value: 1 = has consent, 0 = does not have consent, -1 = unknown
     */
    @JvmStatic
    @Synchronized
    fun getPurposeConsentStatus(purposeId: Int): Int {
        return GarsavanSdk.getAds().getMax().getPurposeConsentStatus(purposeId).toTriState()
    }

    /**
     * Gets the user's opt-in consent status for a specific TCF2 special feature.
     *
     * @param specialFeatureId The special feature ID to check
     * @return A tri-state value: 1 = has consent, 0 = does not have consent, -1 = unknown
     */
    @JvmStatic
    @Synchronized
    fun getSpecialFeatureOptInStatus(specialFeatureId: Int): Int {
        return GarsavanSdk.getAds().getMax().getSpecialFeatureOptInStatus(specialFeatureId).toTriState()
    }

    /**
     * Maps the nullable consent answer to an Int for Unity: true is 1, false is 0, unknown (null)
     * is -1.
     */
    private fun Boolean?.toTriState(): Int = when (this) {
        true -> 1
        false -> 0
        null -> -1
    }

    /**
     * Sets a listener that receives a review creative id once mediation generates it per ad.
     *
     * @param listener Listener to receive the review creative id, or null to remove the listener
     */
    @JvmStatic
    @Synchronized
    fun setAdReviewCreativeIdListener(listener: UnityAdReviewListener?) {
        // A null listener clears the MAX listener directly instead of wrapping null in a lambda.
        if (listener == null) {
            GarsavanSdk.getAds().getMax().setAdReviewCreativeIdListener(null)
            return
        }
        GarsavanSdk.getAds().getMax().setAdReviewCreativeIdListener { creativeId, ad ->
            listener.onCreativeIdGenerated(creativeId, ad)
        }
    }

    /**
     * Shows the mediation debugger.
     */
    @JvmStatic
    @Synchronized
    fun showMediationDebugger() {
        GarsavanSdk.getAds().getMax().showMediationDebugger()
    }

    /**
     * Checks if the current device is identified as a tablet.
     * 
     * @return true if the device is a tablet, false otherwise
     */
    @JvmStatic
    @Synchronized
    fun isTablet(): Boolean {
        return GarsavanSdk.getAds().getMax().isTablet
    }

    /**
     * Sets the global muted state for all ad formats.
     * 
     * @param value true to mute, false to unmute
     */
    @JvmStatic
    @Synchronized
    fun setMuted(value: Boolean) {
        GarsavanSdk.getAds().getMax().setMuted(value)
    }

    /**
     * Gets the current global muted state.
     * 
     * @return true if ads are muted, false otherwise
     */
    @JvmStatic
    @Synchronized
    fun isMuted(): Boolean {
        return GarsavanSdk.getAds().getMax().isMuted
    }

    /**
     * Checks if the SDK has been successfully initialized.
     * 
     * @return true if SDK is initialized, false otherwise
     */
    @JvmStatic
    @Synchronized
    fun isSuccessfullyInitialized(): Boolean {
        return GarsavanSdk.getAds().getMax().isSuccessfullyInitialized()
    }

    /**
     * Gets the country code.
     * 
     * @return The country code string
     */
    @JvmStatic
    @Synchronized
    fun getCountryCode(): String {
        return GarsavanSdk.getAds().getMax().countryCode
    }
    
    /**
     * Returns the MAX consent dialog state.
     *
     * @return The current consent dialog state from SDK configuration.
     */
    @JvmStatic
    @Synchronized
    fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState {
        return GarsavanSdk.getAds().getMax().getConsentDialogState()
    }

    /**
     * Unlike the other parsers, this one throws: an empty string fails require, invalid JSON or a
     * non-object root throws from the serializer, and a missing apiKey or appId throws via error.
     * Initialization therefore aborts before touching the SDK.
     */
    internal fun parseInitConfig(json: String): GarsavanInitConfig {
        require(json.isNotEmpty()) { "initConfigJson cannot be empty" }
        val obj = Json.parseToJsonElement(json).jsonObject
        // jsonPrimitive throws if apiKey is an object or array, and content turns a JSON null into
        // the text "null", so a null apiKey is accepted as that string.
        val apiKey = obj["apiKey"]?.jsonPrimitive?.content
            ?: error("apiKey is required in initConfigJson")
        val appId = obj["appId"]?.jsonPrimitive?.content
            ?: error("appId is required in initConfigJson")
        // contentOrNull keeps a JSON null userId as Kotlin null rather than the string "null".
        val userId = obj["userId"]?.jsonPrimitive?.contentOrNull
        // Only primitive, non-blank parameter values survive; nested objects, arrays, nulls and
        // blank strings are dropped. An object with no surviving entries becomes null, not an
        // empty map, so {"parameters":{"a":" "}} is passed on as no parameters.
        val parameters = (obj["parameters"] as? JsonObject)
            ?.mapNotNull { (key, value) ->
                val v = (value as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                key to v
            }
            ?.toMap()
            ?.takeIf { it.isNotEmpty() }

        return GarsavanInitConfig(
            apiKey = apiKey,
            appId = appId,
            userId = userId,
            parameters = parameters
        )
    }

    /**
     * Any failure while reading CMP settings is logged and yields null, so a bad CMP payload
     * disables the CMP flow instead of failing initialization.
     */
    private fun parseCmpFlowSettings(json: String?): GarsavanCmpFlowSettings? {
        if (json.isNullOrEmpty()) return null
        return try {
            val obj = Json.parseToJsonElement(json).jsonObject
            // The geography name is uppercased before the enum lookup, so "gdpr" and "GDPR" both
            // match; an unknown name becomes null instead of aborting the whole settings parse.
            val geography = obj["debugUserGeography"]?.jsonPrimitive?.content
                ?.uppercase()
                ?.let { runCatching { AppLovinSdkConfiguration.ConsentFlowUserGeography.valueOf(it) }.getOrNull() }
            // toBooleanStrictOrNull accepts only the exact text "true" or "false"; anything else,
            // including "True" or 1, falls back to false.
            val enabled  = obj["enabled"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
            val showPrivacyPolicyAlert = obj["showTermsAndPrivacyPolicyAlertInGdpr"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
            GarsavanCmpFlowSettings(
                enabled = enabled,
                showTermsAndPrivacyPolicyAlertInGdpr = showPrivacyPolicyAlert,
                privacyPolicyUri = obj["privacyPolicyUri"]?.jsonPrimitive?.content,
                termsOfServiceUri = obj["termsOfServiceUri"]?.jsonPrimitive?.content,
                debugUserGeography = geography
            )
        } catch (throwable: Throwable) {
            GarsavanLogger.error(TAG, "Failed to parse cmpFlowSettings JSON: ${throwable.message}", throwable)
            null
        }
    }

    // Extractor functions to convert JSON to typed objects
    private fun parseMediationInfo(json: String): GarsavanMediationInfo? {
        if (json.isEmpty()) return null

        val obj = Json.parseToJsonElement(json).jsonObject

        val mediationType  = obj["mediationType"]?.jsonPrimitive?.content ?: return null
        val type = GarsavanMediationInfo.GarsavanMediationType.valueOf(mediationType)

        val key = obj["key"]?.jsonPrimitive?.content ?: return null
        // Every extraInformation value must be a primitive; a nested object or array throws from
        // jsonPrimitive. Absent extraInformation becomes an empty map.
        val extraInfoRaw = obj["extraInformation"]?.jsonObject?.mapValues { (_, value) -> value.jsonPrimitive.content } 
            ?: emptyMap()

        return GarsavanMediationInfo(
            mediationType = type,
            key = key,
            extraInformation = extraInfoRaw
        )
    }

    /**
     * Converts a flat JSON object to string pairs for MAX event tracking. JSON null entries are
     * dropped and nested objects or arrays are kept as their JSON text, so
     * {"a":1,"b":null,"c":[2]} becomes {"a":"1","c":"[2]"}. Blank or invalid input gives null.
     */
    private fun parseStringMap(json: String?): Map<String, String>? {
        if (json.isNullOrBlank()) return null
        return try {
            val root = Json.parseToJsonElement(json).jsonObject
            root.entries
                .mapNotNull { (key, value) ->
                    when (value) {
                        is JsonNull -> null
                        is JsonPrimitive -> key to value.content
                        else -> key to value.toString()
                    }
                }
                .toMap()
        } catch (throwable: Throwable) {
            GarsavanLogger.error(TAG, "Failed to parse trackEvent parameters JSON: ${throwable.message}", throwable)
            null
        }
    }

    /**
     * Local extra parameters that arrive as strings are treated as JSON text and parsed into
     * org.json values (JSONObject, JSONArray, Boolean, Number or String); any other type is passed
     * through unchanged, so a non-string value is never reparsed.
     */
    private fun parseJsonIfString(raw: Any?): Any? {
        if (raw !is String) return raw

        val normalized = raw.trim()
        // A blank or whitespace-only string becomes null rather than an empty string, so callers
        // cannot set an empty-string local parameter through this path.
        if (normalized.isEmpty()) return null

        return try {
            // nextValue reads only the first JSON value, so trailing text after it is ignored; for
            // example "true extra" yields Boolean true. Unquoted text that is not a literal comes
            // back as a String.
            when (val parsed = JSONTokener(normalized).nextValue()) {
                // A literal JSON null is mapped to Kotlin null so the ad view receives null
                // instead of the JSONObject.NULL sentinel.
                JSONObject.NULL -> null
                else -> parsed
            }
        } catch (_: JSONException) {
            // Malformed JSON is swallowed and turned into null, which means a bad string clears
            // the parameter instead of throwing back into Unity.
            null
        }
    }

    @JvmStatic
    fun getNativeSdkVersion(): String = "2.5.4"

    /**
     * Mediation facade: access the shared [GarsavanApplovinFunctions] instance for
     * stateful CMP queries (TCF consent status, CMP availability, etc.).
     */
    object Mediation {
        /**
         * Resolved once on first access and cached, so it keeps the MAX instance returned at that
         * moment; accessing it before the ads subsystem is available fails on that first access.
         */
        @JvmStatic
        val Max: GarsavanApplovinFunctions by lazy { GarsavanSdk.getAds().getMax() }
    }
}
