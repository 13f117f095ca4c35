package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * The ad units of a strategy response, per fullscreen format; absent lists decode as empty.
 */
@Serializable
internal data class StrategyAdUnits(
    val interstitial: List<Item> = emptyList(),
    val rewarded: List<Item> = emptyList(),
) {
    /**
     * Every field has a default, so any object decodes, even one without an id. Check
     * hasUsableAdUnitId before loading.
     */
    @Serializable
    data class Item(
        val adUnitId: String? = null,
        val bidFloor: Double = 0.0,
        val overrideBidFloor: Double? = null,
        val isFallback: Boolean = false,
        val inCooldownGroup: Boolean = false,
    ) {
        /** A missing or blank id cannot be loaded. */
        val hasUsableAdUnitId: Boolean get() = !adUnitId.isNullOrBlank()
    }
}
