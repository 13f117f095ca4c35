package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Strategy settings of one format; absent keys decode as null (no cooldown given, no swap, no
 * fallback share).
 */
@Serializable
data class AdFormatSettings(
    val cooldownSeconds: Int? = null,
    val swapRvInter: Boolean? = null,
    val lowCpmShowPercentage: Float? = null,
)
