package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Strategy response from the backend: optional settings and ad units.
 */
@Serializable
internal data class FetchStrategyResponse(
    val settings: StrategySettings? = null,
    val adUnits: StrategyAdUnits? = null,
) {
    /**
     * True when at least one interstitial or rewarded ad unit has a usable
     * ad-unit id. [settings] is not considered.
     */
    fun hasAdUnits(): Boolean {
        // A missing ad-unit block means no ad units, whatever the settings hold.
        val adUnits = adUnits ?: return false
        return adUnits.interstitial.any { it.hasUsableAdUnitId }
            || adUnits.rewarded.any { it.hasUsableAdUnitId }
    }
}
