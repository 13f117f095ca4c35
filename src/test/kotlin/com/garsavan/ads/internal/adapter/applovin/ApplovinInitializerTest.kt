package com.garsavan.ads.internal.adapter.applovin

import android.net.Uri
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography
import com.applovin.sdk.AppLovinSdkSettings
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApplovinInitializerTest {
    /** AppLovin's consent flow needs its Android resources, which this build lacks, so the run stops before AppLovin starts. */
    @Test
    fun cmpFlowSettingsReachAppLovinBeforeItStartsOnlyWhenEnabled() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.sourceDir = File.createTempFile("base", ".apk").path
        for (enabled in listOf(true, false)) {
            // A distinct key per pass gives each pass its own SDK instance, so settings from the
            // enabled pass can't carry into the disabled one.
            val sdk = AppLovinSdk.getInstance("cmp-$enabled".padEnd(86, '0'), AppLovinSdkSettings(app), app)
            // The second lambda throws and halts initialisation. runCatching below swallows that,
            // so the assertions see only what was applied before that point.
            val initializer = ApplovinInitializer({ sdk }) { throw IllegalStateException("stop") }
            initializer.cmpFlowSettings = GarsavanCmpFlowSettings(enabled, true, "https://example.com/privacy", "https://example.com/terms", ConsentFlowUserGeography.GDPR)
            runCatching { runBlocking { initializer.initializeSdk("key", "user-1") } }
            val flow = sdk.settings.termsAndPrivacyPolicyFlowSettings
            val applied = listOf(true, true, Uri.parse("https://example.com/privacy"), Uri.parse("https://example.com/terms"), ConsentFlowUserGeography.GDPR)
            // When disabled, nothing is copied and every field keeps AppLovin's default: off, no
            // URIs, UNKNOWN geography.
            assertEquals(if (enabled) applied else listOf(false, false, null, null, ConsentFlowUserGeography.UNKNOWN),
                listOf(flow.isEnabled, flow.shouldShowTermsAndPrivacyPolicyAlertInGdpr(), flow.privacyPolicyUri, flow.termsOfServiceUri, flow.debugUserGeography))
        }
    }
}
