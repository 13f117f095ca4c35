package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/** The app's ad units known to the backend, per format; an absent format has none. */
@Serializable
internal data class AdUnitsRegistered(
    val interstitial: List<Item> = emptyList(),
    val rewarded: List<Item> = emptyList(),
    val banner: List<Item> = emptyList(),
    val mrec: List<Item> = emptyList(),
    val appOpen: List<Item> = emptyList(),
) {
    /**
     * isFallback defaults to false when absent. adUnitId has no default, so an item without it
     * fails decoding.
     */
    @Serializable
    data class Item(val adUnitId: String, val isFallback: Boolean = false)
}
