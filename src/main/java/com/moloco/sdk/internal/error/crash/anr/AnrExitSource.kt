package com.moloco.sdk.internal.error.crash.anr

import java.io.InputStream

/**
 * A source of recent process exit records, one per exit the system kept for this app.
 */
internal interface AnrExitSource {

    fun getRecentExitRecords(limit: Int): List<AnrExitRecord>

    /**
     * One exit: reason is an `ApplicationExitInfo.REASON_*` code; the trace stream, if any, is
     * opened only when [traceStreamOpener] is called.
     */
    class AnrExitRecord(
        val reason: Int,
        val timestamp: Long,
        val importance: Int,
        val description: String?,
        val traceStreamOpener: () -> InputStream?,
    )
}
