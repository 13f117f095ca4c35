package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/** LevelPlay's block of the init response; absent fields default to false. */
@Serializable
internal data class LevelPlayMediationSettings(
    val autoRetryHighCpm: Boolean = false,
    val backToBackHighCpm: Boolean = false,
)
