package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import android.net.Uri

import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinTermsAndPrivacyPolicyFlowSettings
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger

import java.lang.reflect.InvocationTargetException

import kotlin.coroutines.resume

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ApplovinInitializer(
    private val applovinSdkProvider: () -> AppLovinSdk,
    private val contextProvider: () -> Context,
) : MediationInitializer {
    private val _initializationState = MutableStateFlow(false)

    /**
     * CMP flow settings to apply before SDK initialization.
     */
    @Volatile
    var cmpFlowSettings: GarsavanCmpFlowSettings? = null

    /**
     * Invoked when the CMP consent flow completes, i.e. once the AppLovin SDK reports that it is
     * initialized.
     *
     * [errorMessage] is `null` on success.
     */
    @Volatile
    var onCmpFlowComplete: ((errorMessage: String?) -> Unit)? = null

    /**
     * This reads the SDK configuration, so its value is meaningful only after initialization. It
     * is upper-cased for consistent comparisons.
     */
    override val countryCode: String
        get() = applovinSdkProvider().configuration.countryCode.uppercase()

    override val initializationState: StateFlow<Boolean> by lazy { _initializationState.asStateFlow() }

    /** Posts [onCmpFlowComplete] via a handler; exceptions thrown by the callback are logged. */
    private fun deliverCmpComplete(errorMessage: String?) {
        // The callback is read once, so it may be cleared concurrently without racing the posted
        // runnable. When it is null, nothing is posted.
        val callback = onCmpFlowComplete ?: return
        // The callback is posted to a handler instead of being run inline, so it never runs inside
        // the SDK's init callback or the caller's coroutine frame.
        AndroidHandler.createHandler().post {
            try {
                callback(errorMessage)
            } catch (e: Throwable) {
                GarsavanLogger.error(TAG, "onCmpFlowComplete threw: ${e.message}", e)
            }
        }
    }

    /**
     * Failures inside initialization are not captured here. The result is always success once the
     * SDK reports readiness.
     */
    override suspend fun initializeSdk(key: String, userId: String): Result<Unit> {
        initializeSdkInternal(key, userId)
        return Result.success(Unit)
    }

    suspend fun initializeSdkInternal(
        key: String,
        userId: String,
    ): AppLovinSdkConfiguration {
        // If the SDK is already initialized, settings and CMP flow are not reapplied, yet the CMP
        // completion callback still fires with success.
        if (applovinSdkProvider().isInitialized) {
            GarsavanLogger.info(TAG, "Applovin SDK already initialized, returning")
            _initializationState.value = true
            // Already initialized: report the CMP flow as complete.
            deliverCmpComplete(null)
            return applovinSdkProvider().configuration
        }

        // The coroutine suspends until AppLovin invokes the initialization callback. If that
        // callback never fires, this call never returns.
        return suspendCancellableCoroutine { continuation ->
            GarsavanLogger.info(TAG, "Initializing Applovin SDK")
            applovinSdkProvider().settings.apply {
                // Settings must be set before initialize() so that they are included in the init
                // request.
                userIdentifier = userId
                setVerboseLogging(GarsavanLogger.enableLogs)
            }

            // Apply CMP flow settings BEFORE initialize() — the consent dialog is only triggered
            // during SDK initialization and must be configured before that call.
            applyCmpFlowSettings(cmpFlowSettings)

            val config = AppLovinSdkInitializationConfiguration
                .builder(key, contextProvider())
                .setMediationProvider(AppLovinMediationProvider.MAX)
                .setTestDeviceAdvertisingIds(listOf<String>())
                .build()
            applovinSdkProvider().initialize(config) { sdkConfiguration: AppLovinSdkConfiguration ->
                _initializationState.value = true
                GarsavanLogger.info(TAG, "Applovin SDK initialized with config: $sdkConfiguration")
                deliverCmpComplete(null)
                // The initialize callback may arrive after the caller was cancelled, and resuming
                // a cancelled continuation is skipped by this check. State and the CMP callback
                // are still updated in that case.
                if (continuation.isActive) continuation.resume(sdkConfiguration)
            }
        }
    }

    private fun applyCmpFlowSettings(settings: GarsavanCmpFlowSettings?) {
        // Nothing is applied when settings are absent or disabled, leaving AppLovin's own
        // terms/privacy flow settings untouched.
        if (settings == null || !settings.enabled) return
        try {
            applovinSdkProvider().settings.getTermsAndPrivacyPolicyFlowSettings().apply {
                isEnabled = true
                // setShowTermsAndPrivacyPolicyAlertInGdpr() only exists in AppLovin SDK 13.1.0+
                // (MAX Unity plugin 8.1.0+). Older SDKs lack this setter, so call it reflectively
                // and skip cleanly instead of throwing NoSuchMethodError — which would abort the
                // rest of CMP setup (privacy policy URI, debug geography) below.
                val alertSettingApplied = applyShowAlertInGdpr(
                    this,
                    settings.showTermsAndPrivacyPolicyAlertInGdpr,
                )
                // The alert was requested but the setter is missing, so warn. The rest of the CMP
                // setup below still runs.
                if (!alertSettingApplied && settings.showTermsAndPrivacyPolicyAlertInGdpr) {
                    GarsavanLogger.warn(
                        TAG,
                        "showTermsAndPrivacyPolicyAlertInGdpr=true was ignored: it requires " +
                            "AppLovin SDK 13.1.0+ (MAX Unity plugin 8.1.0+). In GDPR regions " +
                            "the CMP prompt still shows, only the terms/privacy-policy alert " +
                            "before it is skipped.",
                        null,
                    )
                }
                settings.privacyPolicyUri?.let { privacyPolicyUri = Uri.parse(it) }
                settings.termsOfServiceUri?.let { termsOfServiceUri = Uri.parse(it) }
                settings.debugUserGeography?.let { debugUserGeography = it }
                GarsavanLogger.info(
                    TAG,
                    "Applied CMP flow settings: ${settings.copy(
                        showTermsAndPrivacyPolicyAlertInGdpr =
                            settings.showTermsAndPrivacyPolicyAlertInGdpr && alertSettingApplied,
                    )}",
                )
            }
        } catch (e: Throwable) {
            // Any failure here, including one rethrown from the reflective setter, is logged and
            // swallowed, so SDK initialization continues without CMP settings.
            GarsavanLogger.error(TAG, "Failed to apply CMP flow settings: ${e.message}", e)
        }
    }

    companion object {
        private const val TAG = "ApplovinInitializer"
        private const val SET_SHOW_ALERT_IN_GDPR =
            "setShowTermsAndPrivacyPolicyAlertInGdpr"

        /**
         * Reflectively calls `setShowTermsAndPrivacyPolicyAlertInGdpr(boolean)` on [target] if the
         * installed AppLovin SDK provides it (13.1.0+, MAX Unity plugin 8.1.0+). A missing method
         * is skipped silently.
         *
         * @return true if the setter exists and the call was made (whether enabling or
         *   disabling). false if this AppLovin SDK does not provide the setter.
         */
        internal fun applyShowAlertInGdpr(
            target: AppLovinTermsAndPrivacyPolicyFlowSettings,
            show: Boolean,
        ): Boolean {
            // The lookup tries the exact (boolean) signature on the declared type first, then
            // falls back to any one-argument public method of that name on the runtime class. If
            // neither is found, the method returns false without touching target.
            val method = runCatching {
                AppLovinTermsAndPrivacyPolicyFlowSettings::class.java
                    .getMethod(SET_SHOW_ALERT_IN_GDPR, Boolean::class.java)
            }.getOrNull()
                ?: target.javaClass.methods.firstOrNull {
                    it.name == SET_SHOW_ALERT_IN_GDPR && it.parameterTypes.size == 1
                } ?: return false

            try {
                // Invoke with a boxed Boolean, which Method.invoke unboxes for a primitive boolean
                // parameter. Rethrowing the setter's own exception keeps the real cause visible to
                // the catch in applyCmpFlowSettings instead of a reflection wrapper.
                method.invoke(target, show)
            } catch (e: InvocationTargetException) {
                throw e.targetException ?: e
            }
            return true
        }
    }
}
