package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.util.GarsavanLogger

/**
 * AppLovin MAX-specific operations.
 *
 * Only usable when the active mediation type is MAX; every call checks the
 * [GarsavanMediationInfo] and throws [IllegalArgumentException] if MAX functions are
 * used while some other mediation is active.
 *
 * Constructor dependencies:
 * - [context] — Context used for `AppLovinPrivacySettings` and device queries.
 * - [applovinSdkProvider] — accessor for the current [AppLovinSdk] instance.
 * - [mediationInfo] — used only for the mediation gate.
 * - [activityProvider] — supplies the Activity needed to show the CMP form.
 * - [reviewReporter] — optional receiver of the ad-review creative-id listener.
 */
class ApplovinFunctions internal constructor(
    private val context: Context,
    private val applovinSdkProvider: () -> AppLovinSdk,
    private val mediationInfo: GarsavanMediationInfo,
    private val activityProvider: () -> Activity? = { null },
    private val reviewReporter: AppLovinAdReviewReporter? = null,
) : GarsavanApplovinFunctions {

    companion object {
        private const val TAG = "ApplovinFunctions"
    }

    // region User consent

    /**
     * Forwards to [AppLovinPrivacySettings.hasUserConsent].
     *
     * @return `true` if the user has consented to data collection for AppLovin.
     * @throws IllegalArgumentException if the active mediation is not MAX.
     */
    override fun hasUserConsent(): Boolean {
        requireMaxMediation("hasUserConsent")
        return AppLovinPrivacySettings.hasUserConsent(context)
    }

    /**
     * Forwards to [AppLovinPrivacySettings.isUserConsentSet].
     *
     * @return `true` if user consent has been set, `false` otherwise.
     * @throws IllegalArgumentException if the active mediation is not MAX.
     */
    override fun isUserConsentSet(): Boolean {
        requireMaxMediation("isUserConsentSet")
        return AppLovinPrivacySettings.isUserConsentSet(context)
    }

    // endregion

    // region Consent flow

    /**
     * @return the geography AppLovin detected for the current user. Forwards to
     *   `appLovinSdk.configuration.consentFlowUserGeography`.
     * @throws IllegalArgumentException if the active mediation is not MAX.
     */
    override fun getConsentFlowUserGeography(): AppLovinSdkConfiguration.ConsentFlowUserGeography {
        requireMaxMediation("getConsentFlowUserGeography")
        // The SDK instance is fetched on every call rather than cached, so each read reflects the
        // provider's current instance.
        return applovinSdkProvider().configuration.consentFlowUserGeography
    }

    // endregion

    // region SDK settings

    /**
     * Sets an extra SDK key/value pair. Forwards to
     * `applovinSdkProvider().settings.setExtraParameter(key, value)`.
     *
     * @param key    extra-parameter key
     * @param value  extra-parameter value
     * @throws IllegalArgumentException if the active mediation is not MAX.
     */
    override fun setExtraParameter(key: String, value: String?) {
        requireMaxMediation("setExtraParameter")
        // A null value goes through to the SDK unchanged.
        applovinSdkProvider().settings.setExtraParameter(key, value)
    }

    /**
     * Opens AppLovin's mediation debugger. Forwards to
     * [AppLovinSdk.showMediationDebugger].
     *
     * @throws IllegalArgumentException if the active mediation is not MAX.
     */
    override fun showMediationDebugger() {
        requireMaxMediation("showMediationDebugger")
        applovinSdkProvider().showMediationDebugger()
    }

    // endregion

    // region Misc device / SDK info

    /**
     * @return `true` when the host device is a tablet. Forwards to
     *   [AppLovinSdkUtils.isTablet].
     * @throws IllegalArgumentException if the active mediation is not MAX.
     */
    override fun isTablet(): Boolean {
        requireMaxMediation("isTablet")
        return AppLovinSdkUtils.isTablet(context)
    }

    /**
     * Mute / un-mute AppLovin-served video audio SDK-wide. Forwards to
     * `AppLovinSdk.getSettings().setMuted(value)`.
     *
     * @param value `true` to mute, `false` to un-mute.
     * @throws IllegalArgumentException if the active mediation is not MAX.
     */
    override fun setMuted(value: Boolean) {
        requireMaxMediation("setMuted")
        // This setting is SDK-wide, so it affects every MAX ad served after the change, not just
        // one placement.
        applovinSdkProvider().settings.isMuted = value
    }

    /**
     * @return current global mute state. Forwards to
     *   `AppLovinSdk.getSettings().isMuted()`.
     * @throws IllegalArgumentException if the active mediation is not MAX.
     */
    override fun isMuted(): Boolean {
        requireMaxMediation("isMuted")
        return applovinSdkProvider().settings.isMuted
    }

    /**
     * @param widthDp banner width (in dp); truncated to an integer.
     * @return the height AppLovin reports for an adaptive banner at [widthDp].
     *   Forwards to `MaxAdFormat.BANNER.getAdaptiveSize(width, context).height`.
     * @throws IllegalArgumentException if the active mediation is not MAX.
     */
    override fun getAdaptiveBannerHeight(widthDp: Double): Double {
        requireMaxMediation("getAdaptiveBannerHeight")
        // The Double width is truncated, not rounded, so 320.9 dp is measured as 320. The height
        // comes back as a whole-number Double.
        return MaxAdFormat.BANNER.getAdaptiveSize(widthDp.toInt(), context).height.toDouble()
    }

    /**
     * @return `true` once the AppLovin SDK reports itself as initialized.
     *   Forwards to [AppLovinSdk.isInitialized].
     * @throws IllegalArgumentException if the active mediation is not MAX.
     */
    override fun isSuccessfullyInitialized(): Boolean {
        requireMaxMediation("isSuccessfullyInitialized")
        return applovinSdkProvider().isInitialized
    }

    /**
     * @return AppLovin's resolved country code for the current user.
     *   Forwards to `appLovinSdk.configuration.countryCode`.
     * @throws IllegalArgumentException if the active mediation is not MAX.
     */
    override fun getCountryCode(): String {
        requireMaxMediation("getCountryCode")
        return applovinSdkProvider().configuration.countryCode
    }

    /**
     * @return the SDK's resolved consent-dialog state. Forwards to
     *   `appLovinSdk.configuration.consentDialogState`. Prefer
     *   [getConsentFlowUserGeography].
     * @throws IllegalArgumentException if the active mediation is not MAX.
     */
    @Suppress("DEPRECATION")
    @Deprecated(
        message = "Deprecated by ALSdk",
        level = DeprecationLevel.WARNING,
    )
    override fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState {
        requireMaxMediation("getConsentDialogState")
        return applovinSdkProvider().configuration.consentDialogState
    }

    // endregion

    // region Consent flow

    /**
     * Shows the CMP (Consent Management Platform) form for an existing user. Wraps
     * `applovinSdk.cmpService.showCmpForExistingUser(activity, listener)`; errors
     * reported by the CMP service are logged.
     *
     * @throws IllegalArgumentException if the active mediation is not MAX or no
     *   Activity is available from [activityProvider] or [context].
     */
    override fun showCmpForExistingUser() {
        requireMaxMediation("showCmpForExistingUser")
        // Resolution order: the provider's Activity wins, then the constructor context if it
        // happens to be an Activity. The exception is thrown after the MAX gate, so a wrong
        // mediation type is reported before a missing Activity.
        val activity = activityProvider()
            ?: (context as? Activity)
            ?: throw IllegalArgumentException(
                "showCmpForExistingUser requires an Activity. Set currentActivityProvider on DependencyContainer."
            )
        // The SDK listener receives a null error on success; only a non-null error is logged, and
        // nothing is reported back to the caller.
        applovinSdkProvider().cmpService.showCmpForExistingUser(activity) { error ->
            error?.let { GarsavanLogger.error(TAG, "showCmpForExistingUser error: ${it.message}") }
        }
    }

    /** Same as [showCmpForExistingUser] with a completion callback.
     *  The callback receives `null` on success; a non-null
     *  `com.applovin.sdk.AppLovinCmpError` is delivered as its `message` string otherwise.
     *  A synchronous throw from the SDK call is logged and its message delivered too. */
    override fun showCmpForExistingUserWithCallback(onComplete: (String?) -> Unit) {
        requireMaxMediation("showCmpForExistingUserWithCallback")
        val activity = activityProvider()
            ?: (context as? Activity)
            ?: throw IllegalArgumentException(
                "showCmpForExistingUserWithCallback requires an Activity. Set currentActivityProvider on DependencyContainer."
            )
        // The try only covers a synchronous throw from obtaining the SDK or starting the form. A
        // throw inside the listener, including one from onComplete, happens later and is not
        // caught here.
        try {
            applovinSdkProvider().cmpService.showCmpForExistingUser(activity) { error ->
                if (error != null) {
                    GarsavanLogger.error(TAG, "showCmpForExistingUserWithCallback error: ${error.message}")
                }
                // onComplete is invoked on both paths: a null message means success. An error
                // whose message is null is also passed as null, so the caller cannot tell it from
                // success.
                onComplete(error?.message)
            }
        } catch (t: Throwable) {
            GarsavanLogger.error(TAG, "showCmpForExistingUserWithCallback threw: ${t.message}", t)
            // The caller still gets exactly one completion when the SDK call throws before the
            // listener is registered. The message may be null here as well.
            onComplete(t.message)
        }
    }

    /** @return the result of `cmpService.hasSupportedCmp()`, or `false` if that call throws. */
    override fun hasSupportedCmp(): Boolean {
        // The gate sits outside the try, so a mediation mismatch still surfaces as
        // IllegalArgumentException rather than being turned into false.
        requireMaxMediation("hasSupportedCmp")
        return try {
            applovinSdkProvider().cmpService.hasSupportedCmp()
        } catch (t: Throwable) {
            GarsavanLogger.error(TAG, "hasSupportedCmp threw: ${t.message}", t)
            // Any throw is read as "no supported CMP", so callers treat it the same as an SDK that
            // lacks one.
            false
        }
    }

    // endregion

    // region Ad review

    /**
     * Registers a listener for AppLovin ad-review creative IDs. Does nothing when no
     * review reporter is available.
     *
     * @param listener called once per review event with `(creativeId?, ad)`.
     * @throws IllegalArgumentException if the active mediation is not MAX.
     */
    override fun setAdReviewCreativeIdListener(listener: ((String?, GarsavanAd) -> Unit)?) {
        requireMaxMediation("setAdReviewCreativeIdListener")
        // With no reporter the call returns silently after the gate, so the listener is dropped
        // and never called. Passing null goes through to the reporter unchanged.
        reviewReporter?.setListener(listener)
    }

    // endregion

    // region Event tracking

    /**
     * Sends an event to AppLovin.
     * Forwards to `appLovinSdk.eventService.trackEvent(event, parameters)`.
     *
     * @param event      AppLovin event name (non-empty).
     * @param parameters optional key→value string map; null = empty map.
     * @throws IllegalArgumentException if the mediation is not MAX or [event] is empty.
     */
    override fun trackEvent(event: String, parameters: Map<String, String>?) {
        // This check is written inline rather than through requireMaxMediation, but its message
        // format is the same. The MAX check runs before the empty-name check.
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call trackEvent: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        // Only the empty string is rejected; a blank name such as " " passes through to the SDK.
        require(event.isNotEmpty()) { "Cannot call trackEvent: event name is empty" }
        // A null map is replaced by an empty map, so the SDK never receives null parameters.
        applovinSdkProvider().eventService.trackEvent(event, parameters ?: emptyMap())
    }

    // endregion

    // region Privacy statuses (TCF v2)

    /**
     * TCF v2 vendor-consent status for [vendorId]. Forwards to
     * [AppLovinPrivacySettings.getTcfVendorConsentStatus].
     *
     * @param vendorId IAB TCF v2 vendor id.
     * @return the SDK's status, or `null` if the SDK call throws. MAX-scoped.
     */
    override fun getTcfVendorConsentStatus(vendorId: Int): Boolean? = readPrivacyStatus(
        "getTcfVendorConsentStatus",
    ) { AppLovinPrivacySettings.getTcfVendorConsentStatus(vendorId) }

    /**
     * Google's Additional Technology Consent (ATP) status for [atpId]. Forwards to
     * [AppLovinPrivacySettings.getAdditionalConsentStatus]. MAX-scoped.
     */
    override fun getAdditionalConsentStatus(atpId: Int): Boolean? = readPrivacyStatus(
        "getAdditionalConsentStatus",
    ) { AppLovinPrivacySettings.getAdditionalConsentStatus(atpId) }

    /**
     * TCF v2 purpose-consent status for [purposeId]. Forwards to
     * [AppLovinPrivacySettings.getPurposeConsentStatus]. MAX-scoped.
     */
    override fun getPurposeConsentStatus(purposeId: Int): Boolean? = readPrivacyStatus(
        "getPurposeConsentStatus",
    ) { AppLovinPrivacySettings.getPurposeConsentStatus(purposeId) }

    /**
     * TCF v2 special-feature opt-in status for [specialFeatureId]. Forwards to
     * [AppLovinPrivacySettings.getSpecialFeatureOptInStatus]. MAX-scoped.
     */
    override fun getSpecialFeatureOptInStatus(specialFeatureId: Int): Boolean? = readPrivacyStatus(
        "getSpecialFeatureOptInStatus",
    ) { AppLovinPrivacySettings.getSpecialFeatureOptInStatus(specialFeatureId) }

    // endregion

    // region Helpers

    private fun requireMaxMediation(functionName: String) {
        // Every public MAX entry point calls this first. require throws IllegalArgumentException,
        // which matches the @throws documented on each method. functionName is only used to build
        // the message.
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call $functionName: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
    }

    /**
     * Shared scaffolding for the TCF getters: applies the MAX gate, runs [block],
     * and logs any throw, returning `null` in that case.
     */
    private fun readPrivacyStatus(name: String, block: () -> Boolean?): Boolean? {
        // The gate runs before the try on purpose. A mediation mismatch throws to the caller,
        // while SDK failures inside block become null.
        requireMaxMediation(name)
        return try {
            // block may itself return null. A null result therefore means either that the SDK
            // reported no status or that the call threw; only the throw gets logged.
            block()
        } catch (t: Throwable) {
            GarsavanLogger.error(TAG, "$name threw: ${t.message}", t)
            null
        }
    }

    // endregion
}
