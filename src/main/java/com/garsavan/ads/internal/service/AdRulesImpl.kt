package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.backend.model.AdFormatConfig
import com.garsavan.ads.internal.backend.model.AdFormats
import com.garsavan.ads.internal.backend.model.TimeUnit
import com.garsavan.internal.service.TimeProvider

/**
 * Default implementation of AdRules that evaluates ad display limits based on the
 * relevant ad format configuration.
 */
internal class AdRulesImpl(
    private val timeProvider: TimeProvider,
    private val getAdsConfigurationAdFormats: () -> AdFormats?
) : AdRules {
    // Keeps a list sorted in descending order (most recent first).
    private val rewardedAdsTimeLog = mutableListOf<Long>()
    private val interstitialAdsTimeLog = mutableListOf<Long>()
    /**
     * The first show delay is measured from construction of this instance, not from any earlier
     * session.
     */
    private val startTime = timeProvider.currentTimeMillis()

    override fun logAdShown(adFormat: GarsavanAdFormatType, isHoldout: Boolean) {
        if (isHoldout) return  // Do not log if holdout mode is enabled.
        val currentTime = timeProvider.currentTimeMillis()
        when (adFormat) {
            // Inserting at index 0 keeps the newest timestamp first, which the windowed count in
            // canShowAd relies on to stop early.
            GarsavanAdFormatType.REWARD -> rewardedAdsTimeLog.add(0, currentTime)
            GarsavanAdFormatType.INTER -> interstitialAdsTimeLog.add(0, currentTime)
            else -> {}
        }
    }

    override fun canShowAd(adFormat: GarsavanAdFormatType, isHoldout: Boolean): Boolean {
        if (isHoldout) return true // If holdout mode, ads can always be shown.
        val adFormats = getAdsConfigurationAdFormats() ?: return true // If there aren't any AdFormats return true
        // A format with no config, or a format other than REWARD and INTER, is blocked even though
        // a missing AdFormats allows every ad.
        val config = getAdFormatConfig(adFormats, adFormat) ?: return false
        if (!config.enabled) return false

        // Check if the first show delay (in seconds) has passed.
        if ((timeProvider.currentTimeMillis() - startTime) / 1000 < config.firstShowDelay) {
            return false
        }

        val adsTimeLog = when (adFormat) {
            GarsavanAdFormatType.REWARD -> rewardedAdsTimeLog
            GarsavanAdFormatType.INTER -> interstitialAdsTimeLog
            else -> return false
        }

        // Ensure each limit is respected.
        val currentTime = timeProvider.currentTimeMillis()
        for (limit in config.limits) {
            // Limits without an amount or a count are skipped.
            val amount = limit.amount ?: continue
            val maxCount = limit.limit ?: continue
            // Convert the limit to milliseconds.
            val durationMillis = when (limit.unit) {
                // Seconds are the minimum unit!
                TimeUnit.SECOND -> amount * 1_000L
                TimeUnit.MINUTE -> amount * 60 * 1_000L
                TimeUnit.HOUR -> amount * 3600 * 1_000L
            }
            var countInWindow = 0
            // Since the log is sorted in descending order,
            // break as soon as we find an ad outside the current time window.
            for (adTime in adsTimeLog) {
                // A timestamp exactly durationMillis old still counts, so the window is inclusive;
                // e.g. amount 1, MINUTE gives 60_000 ms, and an ad shown 60_000 ms ago is counted.
                if (currentTime - adTime <= durationMillis) {
                    countInWindow++
                } else {
                    // Every later entry is older still, so none of them can fall inside this
                    // window either.
                    break
                }
            }
            // Checked after counting, so a count of zero refuses even with no ads in the window.
            if (countInWindow >= maxCount) return false
        }
        // Reached when every limit with both an amount and a count has fewer than its count of
        // shows in its window; no limits at all means no restriction.
        return true
    }

    private fun getAdFormatConfig(adFormats: AdFormats, adFormatType: GarsavanAdFormatType): AdFormatConfig? {
        return when (adFormatType) {
            GarsavanAdFormatType.REWARD -> adFormats.rewarded
            GarsavanAdFormatType.INTER -> adFormats.interstitial
            else -> null
        }
    }
}
