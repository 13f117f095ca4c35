/*
 * Turns one strategy response into a per-format config map keyed by format type. The map only ever
 * holds INTER and REWARD, so configFor() returns null for every other format.
 */
package com.garsavan.ads.internal.model

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.backend.model.AdFormatSettings
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.backend.model.StrategyAdUnits

/**
 * The trial strategy of one /fetchStrategy request: per format, the ad units and their settings.
 */
internal class Strategy(
    val requestId: String,
    private val configs: Map<GarsavanAdFormatType, AdTypeConfig>,
) {
    fun configFor(adFormatType: GarsavanAdFormatType): AdTypeConfig? = configs[adFormatType]

    companion object {
        /** Items without a usable ad unit id are left out. */
        internal fun fromResponse(requestId: String, response: FetchStrategyResponse): Strategy {
            // When settings are null, cooldown, swap and share are all null. When items are null,
            // the unit list is empty, so the format is still present but has no units.
            fun config(settings: AdFormatSettings?, items: List<StrategyAdUnits.Item>?) = AdTypeConfig(
                adUnits = items.orEmpty().filter { it.hasUsableAdUnitId }.map {
                    // The !! relies on items that pass hasUsableAdUnitId carrying an id.
                    AdUnit(it.adUnitId!!, it.bidFloor, it.overrideBidFloor, it.isFallback, it.inCooldownGroup)
                },
                cooldownSeconds = settings?.cooldownSeconds,
                swapRvInter = settings?.swapRvInter,
                lowCpmShowPercentage = settings?.lowCpmShowPercentage,
            )
            // Both formats are always added, even when the response lacks them, so configFor()
            // does not return null for INTER or REWARD.
            return Strategy(
                requestId,
                mapOf(
                    GarsavanAdFormatType.INTER to config(response.settings?.interstitial, response.adUnits?.interstitial),
                    GarsavanAdFormatType.REWARD to config(response.settings?.rewarded, response.adUnits?.rewarded),
                ),
            )
        }
    }
}
