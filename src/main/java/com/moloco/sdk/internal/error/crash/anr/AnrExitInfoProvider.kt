/*
 * Lists recent process exit records through ActivityManager on API 30 and above, mapping each into
 * an AnrExitRecord. Below API 30, or on any failure while listing, the result is an empty list.
 * Trace streams are not opened while listing. Each record carries a lambda that opens its own
 * stream on demand and yields null if opening throws.
 */
package com.moloco.sdk.internal.error.crash.anr

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.InputStream

/**
 * Reads process exit records from `ActivityManager.getHistoricalProcessExitReasons` (API 30+).
 */
internal class AnrExitInfoProvider(
    private val context: Context,
    private val sdkIntProvider: () -> Int = { Build.VERSION.SDK_INT },
) : AnrExitSource {

    override fun getRecentExitRecords(limit: Int): List<AnrExitSource.AnrExitRecord> {
        // The version comes from sdkIntProvider, which defaults to Build.VERSION.SDK_INT. The
        // exit-reason API requires R (30).
        if (sdkIntProvider() < Build.VERSION_CODES.R) {
            return emptyList()
        }
        // Catches Throwable, so errors as well as exceptions end in an empty list.
        return try {
            readExitInfos(limit)
        } catch (oops: Throwable) {
            // Any failure while reading exit reasons yields no records.
            emptyList()
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun readExitInfos(limit: Int): List<AnrExitSource.AnrExitRecord> {
        // A missing service, or one that is not an ActivityManager, yields no records.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return emptyList()
        // A null package and pid 0 request records for the calling app without filtering by
        // process, with at most limit entries.
        val raw = am.getHistoricalProcessExitReasons(null, 0, limit)
        val result = ArrayList<AnrExitSource.AnrExitRecord>(raw.size)
        // Each lambda captures its own info, so the trace is read only when that record's opener
        // is called.
        raw.forEach { info ->
            result += AnrExitSource.AnrExitRecord(
                reason = info.reason,
                timestamp = info.timestamp,
                importance = info.importance,
                description = info.description,
                traceStreamOpener = { readTraceStream(info) },
            )
        }
        return result
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun readTraceStream(info: ApplicationExitInfo): InputStream? = try {
        // Android returns null when no trace exists for this exit.
        info.traceInputStream
    } catch (ignored: Throwable) {
        null
    }
}
