package com.garsavan.ads.internal.model

/**
 * One ad unit of a strategy. [overrideBidFloor] is the request-level floor, null when none;
 * units [inCooldownGroup] share the format's cooldown.
 */
internal data class AdUnit(
    val adUnitId: String,
    val bidFloor: Double = 0.0,
    val overrideBidFloor: Double? = null,
    val isFallback: Boolean = false,
    val inCooldownGroup: Boolean = false,
)
