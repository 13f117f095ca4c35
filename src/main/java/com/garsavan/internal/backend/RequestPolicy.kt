package com.garsavan.internal.backend

/**
 * Per-request limits: the overall and socket timeouts in milliseconds, and how many attempts the
 * request gets in all, the first included.
 */
internal data class RequestPolicy(
    val requestTimeoutMs: Long,
    val socketTimeoutMs: Long,
    val maxAttempts: Int,
) {
    /** Retries after the first attempt. */
    val maxRetries: Int get() = maxAttempts - 1
}
