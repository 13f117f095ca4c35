package com.garsavan.ads.mediation

import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography

/**
 * AppLovin's terms-and-privacy (CMP) flow, applied before the MAX SDK initializes. The URIs are
 * the privacy policy and terms of service pages.
 */
data class GarsavanCmpFlowSettings(
    val enabled: Boolean,
    val showTermsAndPrivacyPolicyAlertInGdpr: Boolean,
    val privacyPolicyUri: String?,
    val termsOfServiceUri: String?,
    val debugUserGeography: ConsentFlowUserGeography?,
)
