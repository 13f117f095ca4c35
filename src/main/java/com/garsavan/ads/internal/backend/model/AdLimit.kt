package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * At most [limit] shows within [amount] [unit]s; a limit missing either number is not applied.
 */
@Serializable
internal data class AdLimit(
    val amount: Int? = null,
    val limit: Int? = null,
    val unit: TimeUnit = TimeUnit.SECOND,
)

/**
 * When AdLimit gives no unit, amount counts seconds.
 */
@Serializable
internal enum class TimeUnit { SECOND, MINUTE, HOUR }
