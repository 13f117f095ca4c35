package example

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import com.moloco.sdk.Init.SDKInitResponse.CrashReportingConfig
import com.moloco.sdk.internal.error.crash.CrashStackFilter
import com.moloco.sdk.internal.error.crash.anr.AnrExitInfoProvider
import com.moloco.sdk.internal.error.crash.anr.ThreadDumpParser
import com.moloco.sdk.internal.error.crash.toCrashReportingTunables
import com.moloco.sdk.internal.gpp.GppConsentEvaluator
import com.moloco.sdk.internal.gpp.GppDecoder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/**
 * com.moloco.sdk.internal (a library): calls each of its jobs on input built here and prints
 * what comes back. The ANR that the device would have recorded is handed to Robolectric's ActivityManager.
 */
fun runMolocoExample() {
    // The init response's crash-reporting config, one field too high, one too low, the rest unset
    val config = CrashReportingConfig.newBuilder().setMaxStoredReports(500).setReportTtlDays(3).setMaxReportChars(0).build()
    // The print shows how the conversion treats the out-of-range and unset fields.
    val tunables = config.toCrashReportingTunables()
    println("tunables: $tunables")

    // An ANR exit record with its thread dump, read back and parsed within the tunables
    val dump = """
        "main" prio=5 tid=1 Blocked
          at com.moloco.sdk.internal.ads.Loader.load(Loader.kt:42)
          at android.os.Looper.loop(Looper.java:288)
        "pool-1" prio=5 tid=9 Runnable
          at java.lang.Thread.run(Thread.java:1012)
    """.trimIndent()
    val context = RuntimeEnvironment.getApplication()
    // The timestamp is in epoch milliseconds; the trace stream is the dump above.
    shadowOf(context.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
        ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(1_700_000_000_000L)
            .setDescription("Input dispatching timed out").setTraceInputStream(dump.byteInputStream()).build(),
    )
    val parser = ThreadDumpParser()
    // At most tunables.maxAnrsPerScan records are asked for.
    for (record in AnrExitInfoProvider(context).getRecentExitRecords(tunables.maxAnrsPerScan)) {
        println("exit record: reason=${record.reason} timestamp=${record.timestamp} description=${record.description}")
        // A record without a trace yields an empty thread list; use closes the reader.
        val threads = record.traceStreamOpener()?.bufferedReader()?.use {
            parser.parseReader(it, tunables.maxThreadsPerAnr, tunables.maxFramesPerStack, CrashStackFilter::isSdkClass)
        }.orEmpty()
        println("threads: ${threads.map { "${it.name}/${it.id}/${it.state}/${it.frames.size} frames" }}")
        val main = parser.findMainThread(threads) ?: continue
        // frames[0] needs at least one frame; the main thread in the dump has two.
        println("main: SDK frame seen=${main.hasMatchingFrame}, top=${main.frames[0].run { "$className.$methodName($fileName:$lineNumber)" }}")
    }

    // The stack filter on class names
    for (name in listOf("com.moloco.sdk.internal.ads.Loader", ThreadDumpParser::class.java.name, "android.os.Looper")) {
        println("$name: sdk=${CrashStackFilter.isSdkClass(name)} crashReporting=${CrashStackFilter.isCrashReportingClass(name)}")
    }

    // GPP strings (US Privacy + usnat v1; section 24 opted out with GPC on; none, with a US Privacy string)
    for ((gpp, sids, usPrivacy) in listOf(
        Triple("DBACTY~1YNN~BAAoAAAAAA.Q", listOf(6, 7), null),
        Triple("DBABEY~YBABY.AABg.Y", listOf(24), null),
        Triple(null, emptyList(), "1YYN"),
    )) {
        // The third case passes no GPP string and no section ids; only the US Privacy string
        // reaches evaluate.
        val reading = GppDecoder.parse(gpp, sids)
        println("GPP $gpp $sids -> $reading -> ${GppConsentEvaluator.evaluate(reading, usPrivacy)}")
    }
}
