package com.garsavan.ads.internal

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.garsavan.ads.GarsavanMediationInfo

/**
 * The user's consent and do-not-sell choices at one moment; null when never set.
 */
data class ConsentSnapshot(
    val hasUserConsent: Boolean? = null,
    val doNotSell: Boolean? = null,
)

/**
 * Takes [ConsentSnapshot]s for the events. MAX keeps its own values (the CMP flow may set them),
 * which win once set; LevelPlay has no getter, so the values set through [privacySettings] are used.
 */
internal class ConsentSnapshotProvider(
    private val mediationType: GarsavanMediationInfo.GarsavanMediationType,
    private val context: Context,
    private val privacySettings: PrivacySettings,
) {
    /**
     * Each flag falls back on its own. Example: MAX has consent set to false but no do-not-sell,
     * so the snapshot is (false, privacySettings.doNotSell).
     */
    fun snapshot(): ConsentSnapshot = when (mediationType) {
        GarsavanMediationInfo.GarsavanMediationType.MAX -> ConsentSnapshot(
            hasUserConsent = if (AppLovinPrivacySettings.isUserConsentSet(context)) AppLovinPrivacySettings.hasUserConsent(context) else privacySettings.hasUserConsent,
            doNotSell = if (AppLovinPrivacySettings.isDoNotSellSet(context)) AppLovinPrivacySettings.isDoNotSell(context) else privacySettings.doNotSell,
        )
        // Either value is null here when the app never set it.
        GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> ConsentSnapshot(privacySettings.hasUserConsent, privacySettings.doNotSell)
    }
}
