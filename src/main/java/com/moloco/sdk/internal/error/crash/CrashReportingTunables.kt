/*
 * Holds the resolved crash-reporting limits, with the report TTL kept in milliseconds. DEFAULT
 * supplies the fallbacks that toCrashReportingTunables uses for fields the server leaves unset.
 */
package com.moloco.sdk.internal.error.crash

/**
 * Resolved crash-reporting policy for one init response.
 */
internal data class CrashReportingTunables(
    val maxStoredReports: Int,
    val maxDeliveryAttempts: Int,
    val reportTtlMs: Long,
    val maxAnrsPerScan: Int,
    val maxThreadsPerAnr: Int,
    val maxFramesPerStack: Int,
    val maxCauseChainDepth: Int,
    val maxAnrTotalFrames: Int,
    val maxReportChars: Int,
) {
    internal companion object {
        /**
         * 86,400,000 ms, typed Long so day counts times this value stay in range; 90 days is
         * 7,776,000,000, beyond Int.
         */
        const val MS_PER_DAY = 24L * 60L * 60L * 1000L
        /**
         * The default TTL of 10 days is 864,000,000 ms, and the report cap is 524,288 chars.
         */
        val DEFAULT = CrashReportingTunables(
            maxStoredReports = 20,
            maxDeliveryAttempts = 10,
            reportTtlMs = 10L * MS_PER_DAY,
            maxAnrsPerScan = 5,
            maxThreadsPerAnr = 40,
            maxFramesPerStack = 250,
            maxCauseChainDepth = 20,
            maxAnrTotalFrames = 2000,
            maxReportChars = 512 * 1024,
        )
    }
}
