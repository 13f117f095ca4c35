package com.garsavan.internal.backend

/** Client-wide HTTP timeouts in milliseconds; requests may override them with a [RequestPolicy]. */
internal data class TimeoutConfig(
    val requestTimeoutMillis: Long = 10_000L,
    val connectTimeoutMillis: Long = 10_000L,
    val socketTimeoutMillis: Long = 10_000L,
)
