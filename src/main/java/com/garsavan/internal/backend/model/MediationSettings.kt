package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/** The mediator's settings from the init response, whichever mediator is in use. */
@Serializable
internal data class MediationSettings(
    val autoRetryHighCpm: Boolean,
    val backToBackHighCpm: Boolean,
    val overrideBidFloorKey: String? = null,
)
