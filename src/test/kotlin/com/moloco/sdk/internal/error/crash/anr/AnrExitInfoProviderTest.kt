/*
 * Seeds exit records through Robolectric's shadow ActivityManager and checks what
 * AnrExitInfoProvider reads back: reason, timestamp, description, importance and an openable
 * trace. It also checks a gate on the API level.
 */
package com.moloco.sdk.internal.error.crash.anr

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AnrExitInfoProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds one foreground exit record whose description embeds its timestamp. A null trace
     * leaves the record without a trace stream.
     */
    private fun addExit(reason: Int, timestamp: Long, trace: String?) {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val builder = ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(timestamp)
            .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND).setDescription("exit $timestamp")
        trace?.let { builder.setTraceInputStream(it.byteInputStream()) }
        shadowOf(am).addApplicationExitInfo(builder.build())
    }

    @Test
    fun readsRecentExitRecords() {
        addExit(ApplicationExitInfo.REASON_ANR, 1_000L, "\"main\" prio=5 tid=1 Native")
        addExit(ApplicationExitInfo.REASON_CRASH, 2_000L, null)
        // The limit of 5 is above the two records seeded, so both come back, the crash as well as
        // the ANR.
        val records = AnrExitInfoProvider(context).getRecentExitRecords(5)
        val anr = records.single { it.reason == ApplicationExitInfo.REASON_ANR }
        assertEquals(listOf(1_000L, "exit 1000", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND), listOf(anr.timestamp, anr.description, anr.importance))
        // traceStreamOpener opens the trace on demand, and its text is the string given to
        // addExit.
        assertEquals("\"main\" prio=5 tid=1 Native", anr.traceStreamOpener()!!.reader().readText())
        assertEquals(2, records.size)
    }

    @Test
    fun belowApi30ReadsNothing() {
        addExit(ApplicationExitInfo.REASON_ANR, 1_000L, null)
        // The lambda supplies the API level the provider checks: at 29 it reads nothing, and at 30
        // it reads the seeded record. ApplicationExitInfo itself exists only from API 30.
        assertTrue(AnrExitInfoProvider(context) { 29 }.getRecentExitRecords(5).isEmpty())
        assertEquals(1, AnrExitInfoProvider(context) { 30 }.getRecentExitRecords(5).size)
    }
}
