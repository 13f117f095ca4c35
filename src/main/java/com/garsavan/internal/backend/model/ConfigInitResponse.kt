package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/** Answer of the config init call: the user's group, registered ad units and mediator settings. */
@Serializable
internal data class ConfigInitResponse(
    val inHoldout: Boolean,
    val adUnitsRegistered: AdUnitsRegistered? = null,
    val applovin: ApplovinMediationSettings? = null,
    val levelplay: LevelPlayMediationSettings? = null,
)
