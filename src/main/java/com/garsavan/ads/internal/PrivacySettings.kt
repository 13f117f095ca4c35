package com.garsavan.ads.internal

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.internal.di.DependencyContainer
import com.unity3d.mediation.LevelPlay

/**
 * Consent and do-not-sell choices (`GarsavanAds.getPrivacySettings()`). They are kept and passed
 * to the mediation SDK; values set before the mediation is known reach it when the ads start.
 */
class PrivacySettings internal constructor() {
    /**
     * Volatile, so a value set on one thread is seen when the ads start on another. Null means
     * never set, and nothing is passed on for it.
     */
    @Volatile
    var hasUserConsent: Boolean? = null
        private set

    @Volatile
    var doNotSell: Boolean? = null
        private set

    fun setHasUserConsent(hasUserConsent: Boolean, context: Context) {
        this.hasUserConsent = hasUserConsent
        // The value is passed on at once only if the mediation is already known. Otherwise runInit
        // passes the kept value when the ads start.
        applyTo(context)
    }

    fun setDoNotSell(doNotSell: Boolean, context: Context) {
        this.doNotSell = doNotSell
        applyTo(context)
    }

    /** Passes the kept values to the active mediation SDK; nothing happens before one is chosen. */
    internal fun applyTo(context: Context) {
        // The elvis return leaves the whole function before a mediation is chosen.
        when (DependencyContainer.mediationType ?: return) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                hasUserConsent?.let { AppLovinPrivacySettings.setHasUserConsent(it, context) }
                doNotSell?.let { AppLovinPrivacySettings.setDoNotSell(it, context) }
            }
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                hasUserConsent?.let { LevelPlay.setConsent(it) }
                // LevelPlay takes do-not-sell as metadata, with the string "true" or "false".
                doNotSell?.let { LevelPlay.setMetaData("do_not_sell", it.toString()) }
            }
        }
    }
}
