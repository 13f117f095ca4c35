package com.garsavan.ads.mediation;

import androidx.annotation.Nullable;

import com.applovin.sdk.AppLovinSdkConfiguration;
import com.garsavan.ads.GarsavanAd;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * AppLovin MAX functions ({@code GarsavanAds.getMax()}); each throws IllegalArgumentException when
 * the mediation is not MAX. Declared in Java, so Kotlin callers read the getters as properties
 * ({@code isTablet}, {@code isMuted}, {@code countryCode}).
 */
public interface GarsavanApplovinFunctions {
    /**
     * Like every method here, this throws IllegalArgumentException when the mediation is not MAX.
     */
    boolean hasUserConsent();

    boolean isUserConsentSet();

    AppLovinSdkConfiguration.ConsentFlowUserGeography getConsentFlowUserGeography();

    void setExtraParameter(String key, @Nullable String value);

    void showMediationDebugger();

    boolean isTablet();

    void setMuted(boolean value);

    boolean isMuted();

    double getAdaptiveBannerHeight(double widthDp);

    boolean isSuccessfullyInitialized();

    String getCountryCode();

    /** @deprecated AppLovin deprecated the consent dialog state. */
    @Deprecated
    AppLovinSdkConfiguration.ConsentDialogState getConsentDialogState();

    /**
     * Check hasSupportedCmp first. Use the callback variant to learn whether the flow succeeded.
     */
    void showCmpForExistingUser();

    /** {@code onComplete} receives null on success, else the error message. */
    void showCmpForExistingUserWithCallback(Function1<? super String, Unit> onComplete);

    boolean hasSupportedCmp();

    /**
     * A null listener is accepted. The listener receives the creative id first, then the ad it
     * belongs to.
     */
    void setAdReviewCreativeIdListener(@Nullable Function2<? super String, ? super GarsavanAd, Unit> listener);

    /**
     * The parameters may be null for an event that has none.
     */
    void trackEvent(String event, @Nullable Map<String, String> parameters);

    /** The TCF getters answer null when the status is unknown. */
    @Nullable
    Boolean getTcfVendorConsentStatus(int vendorId);

    /**
     * Nullable, like the TCF getters above.
     */
    @Nullable
    Boolean getAdditionalConsentStatus(int atpId);

    @Nullable
    Boolean getPurposeConsentStatus(int purposeId);

    @Nullable
    Boolean getSpecialFeatureOptInStatus(int specialFeatureId);
}
