/*
 * Sends a notice that an expired ad was replaced to the callback set for that ad's format, posting
 * the call through a handler from AndroidHandler.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsExpirationCallback
import com.garsavan.internal.util.AndroidHandler

internal class AppLovinExpirationReporter(
    private val isHoldout: () -> Boolean
) {
    /**
     * Volatile lets a callback set on one thread be seen by report running on another.
     */
    @Volatile var interstitialCallback: GarsavanAdsExpirationCallback? = null
    @Volatile var rewardedCallback: GarsavanAdsExpirationCallback? = null

    fun report(adFormatType: GarsavanAdFormatType, expiredAd: GarsavanAd, newAd: GarsavanAd) {
        // Any format other than INTER or REWARD, or a null callback, returns here before isHoldout
        // is called.
        val callback = when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialCallback
            GarsavanAdFormatType.REWARD -> rewardedCallback
            else -> null
        } ?: return
        // Expiration reloads are only reported in holdout mode
        if (!isHoldout()) return
        // The callback is read once before posting, so a later change to the field doesn't change
        // who receives this report.
        AndroidHandler.createHandler().post {
            callback.onExpiredAdReloaded(expiredAd, newAd)
        }
    }
}
