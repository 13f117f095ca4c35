package com.garsavan.ads.internal.service

/**
 * Retry delays of one loading loop: each read of [nextBackoffMillis] doubles the following delay,
 * from [INITIAL_MILLIS] up to [MAX_MILLIS]; [reset] starts over after a success.
 */
internal class BackoffManager {
    private var attempt = 0

    val nextBackoffMillis: Long
        get() = minOf(MAX_MILLIS, INITIAL_MILLIS shl minOf(attempt++, 20))

    fun reset() {
        // Only the attempt count is cleared. The next read returns INITIAL_MILLIS again.
        attempt = 0
    }

    private companion object {
        const val INITIAL_MILLIS = 1_000L
        const val MAX_MILLIS = 60_000L
    }
}
