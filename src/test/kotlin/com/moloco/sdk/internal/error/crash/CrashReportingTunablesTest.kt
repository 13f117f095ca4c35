/*
 * Checks how the server's crash-reporting config becomes CrashReportingTunables. TTL days become
 * milliseconds, set values are clamped to a range, and fields left unset take the DEFAULT values.
 */
package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.Init.SDKInitResponse.CrashReportingConfig
import org.junit.Assert.assertEquals
import org.junit.Test

class CrashReportingTunablesTest {

    @Test
    fun convertsServerConfig() {
        val config = CrashReportingConfig.newBuilder()
            .setMaxStoredReports(50).setMaxDeliveryAttempts(3).setReportTtlDays(7).setMaxAnrsPerScan(2)
            .setMaxThreadsPerAnr(10).setMaxFramesPerStack(100).setMaxCauseDepth(5).setMaxAnrTotalFrames(5000)
            .setMaxReportChars(1_000_000).build()
        // 7 days at 86,400,000 ms each is 604,800,000 ms.
        assertEquals(
            CrashReportingTunables(50, 3, 7 * 86_400_000L, 2, 10, 100, 5, 5000, 1_000_000),
            config.toCrashReportingTunables(),
        )
    }

    @Test
    fun clampsSetValuesAndDefaultsTheRest() {
        assertEquals(CrashReportingTunables.DEFAULT, CrashReportingConfig.getDefaultInstance().toCrashReportingTunables())
        // 0 stored reports is raised to 1 and −3 days to one day, while 0 total frames and −1
        // chars end up at their DEFAULT values.
        val low = CrashReportingConfig.newBuilder()
            .setMaxStoredReports(0).setReportTtlDays(-3).setMaxAnrTotalFrames(0).setMaxReportChars(-1).build()
        assertEquals(
            CrashReportingTunables.DEFAULT.copy(maxStoredReports = 1, reportTtlMs = 86_400_000L),
            low.toCrashReportingTunables(),
        )
        // Each set value lies past its cap and comes back clamped: 500 to 200, 51 to 50, 91 days
        // to 90, 17 to 16, 251 to 250 for both thread and frame counts, and 21 to 20. The two
        // unset fields take the defaults 2000 and 512 × 1024.
        val high = CrashReportingConfig.newBuilder()
            .setMaxStoredReports(500).setMaxDeliveryAttempts(51).setReportTtlDays(91).setMaxAnrsPerScan(17)
            .setMaxThreadsPerAnr(251).setMaxFramesPerStack(251).setMaxCauseDepth(21).build()
        assertEquals(
            CrashReportingTunables(200, 50, 90 * 86_400_000L, 16, 250, 250, 20, 2000, 512 * 1024),
            high.toCrashReportingTunables(),
        )
    }
}
