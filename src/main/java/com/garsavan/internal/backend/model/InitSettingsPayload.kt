package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/** The settings the config init applied, as reported in the SDK-initialize-completed event. */
@Serializable
internal data class InitSettingsPayload(
    val mediationSettings: MediationSettings?,
    val adUnitsRegistered: AdUnitsRegistered?,
)
