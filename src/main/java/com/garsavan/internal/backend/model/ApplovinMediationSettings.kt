/*
 * Serializable mediation settings; both high-CPM flags default to off and the key defaults to the
 * companion constant.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable data class ApplovinMediationSettings(
    val autoRetryHighCpm: Boolean = false,
    val backToBackHighCpm: Boolean = false,
    val overrideBidFloorKey: String? = DEFAULT_OVERRIDE_BID_FLOOR_KEY,
) {
    companion object {
        const val DEFAULT_OVERRIDE_BID_FLOOR_KEY = "jC7Fp"
    }
}
