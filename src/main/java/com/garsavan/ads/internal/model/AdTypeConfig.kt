package com.garsavan.ads.internal.model

/**
 * A format's strategy: its ad units, the cooldown in seconds, whether interstitials may fill
 * rewarded slots, and the share (0..1) of shows that go to a ready Google fallback.
 */
internal data class AdTypeConfig(
    val adUnits: List<AdUnit>,
    val cooldownSeconds: Int?,
    val swapRvInter: Boolean?,
    val lowCpmShowPercentage: Float?,
)
