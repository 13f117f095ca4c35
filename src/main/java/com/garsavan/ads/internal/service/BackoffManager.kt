package com.garsavan.ads.internal.service

/**
 * Retry delays of one loading loop: each read of [nextBackoffMillis] doubles the following delay,
 * from [initialMillis] up to [maxMillis]; [reset] starts over after a success.
 */
internal class BackoffManager(
    private val initialMillis: Long = 1_000L,
    private val maxMillis: Long = 60_000L,
) {
    private var attempt = 0

    val nextBackoffMillis: Long
        get() = minOf(maxMillis, initialMillis shl minOf(attempt++, 20))

    fun reset() {
        attempt = 0
    }
}
