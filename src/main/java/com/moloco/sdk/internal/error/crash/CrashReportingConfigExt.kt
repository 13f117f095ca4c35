/*
 * Turns the server's crash-reporting config into CrashReportingTunables, one field at a time. A
 * field whose presence flag is set overrides the default. Seven fields are clamped into fixed
 * ranges, and the last two accept only positive values. The report TTL is given in days, resolved
 * as a day count, then converted to milliseconds. For example, reportTtlDays 120 clamps to 90 and
 * becomes 90 × 86,400,000 = 7,776,000,000 ms.
 */
package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.Init
import com.moloco.sdk.internal.error.crash.CrashReportingTunables.Companion.MS_PER_DAY

/**
 * Converts the server config into tunables, clamping set values into fixed bounds and falling back
 * to the defaults otherwise.
 */
internal fun Init.SDKInitResponse.CrashReportingConfig.toCrashReportingTunables(): CrashReportingTunables {
    // Defaults used whenever a field is unset, or, for the positive-only fields, not positive.
    val d = CrashReportingTunables.DEFAULT
    // The TTL fallback is the default converted back to days (864,000,000 / 86,400,000 = 10), so
    // both branches yield days before the multiply.
    return CrashReportingTunables(
        maxStoredReports = resolveIntInRange(hasMaxStoredReports(), maxStoredReports, d.maxStoredReports, 1..200),
        maxDeliveryAttempts = resolveIntInRange(
            hasMaxDeliveryAttempts(),
            maxDeliveryAttempts,
            d.maxDeliveryAttempts,
            1..50,
        ),
        reportTtlMs = resolveIntInRange(hasReportTtlDays(), reportTtlDays, (d.reportTtlMs / MS_PER_DAY).toInt(), 1..90) *
            MS_PER_DAY,
        maxAnrsPerScan = resolveIntInRange(hasMaxAnrsPerScan(), maxAnrsPerScan, d.maxAnrsPerScan, 1..16),
        maxThreadsPerAnr = resolveIntInRange(hasMaxThreadsPerAnr(), maxThreadsPerAnr, d.maxThreadsPerAnr, 1..250),
        maxFramesPerStack = resolveIntInRange(hasMaxFramesPerStack(), maxFramesPerStack, d.maxFramesPerStack, 1..250),
        maxCauseChainDepth = resolveIntInRange(hasMaxCauseDepth(), maxCauseDepth, d.maxCauseChainDepth, 1..20),
        maxAnrTotalFrames = resolvePositiveInt(hasMaxAnrTotalFrames(), maxAnrTotalFrames, d.maxAnrTotalFrames),
        maxReportChars = resolvePositiveInt(hasMaxReportChars(), maxReportChars, d.maxReportChars),
    )
}

/**
 * A set value is clamped, so maxStoredReports 0 becomes 1 and 500 becomes 200. An unset value
 * returns the fallback unclamped.
 */
private fun resolveIntInRange(
    isSet: Boolean,
    value: Int,
    fallback: Int,
    range: IntRange,
): Int = if (isSet) value.coerceIn(range) else fallback

/**
 * A set value of zero or below is replaced by the fallback rather than clamped, so maxReportChars
 * -5 becomes 524,288.
 */
private fun resolvePositiveInt(isSet: Boolean, value: Int, fallback: Int): Int =
    if (isSet && value > 0) value else fallback
