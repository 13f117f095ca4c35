package com.garsavan.internal.backend.model

import com.garsavan.ads.internal.backend.model.AdFormats
import kotlinx.serialization.Serializable

/**
 * Answer of the config init call: the user's group, registered ad units, mediator settings and the
 * fullscreen formats' display rules.
 */
@Serializable
internal data class ConfigInitResponse(
    val inHoldout: Boolean,
    val adUnitsRegistered: AdUnitsRegistered? = null,
    val applovin: ApplovinMediationSettings? = null,
    val levelplay: LevelPlayMediationSettings? = null,
    val adFormats: AdFormats? = null,
)
