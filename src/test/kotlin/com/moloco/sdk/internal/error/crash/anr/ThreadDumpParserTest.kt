/*
 * Feeds ThreadDumpParser a text thread dump like those in ANR traces. It checks thread headers,
 * frames, the main-thread lookup, limits on threads and frames, and recovery from a failing
 * reader. Headers give name, tid and state, and lines starting with at become frames. The pid
 * line, the | detail lines and the no managed stack frames note add no frames.
 */
package com.moloco.sdk.internal.error.crash.anr

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.IOException
import java.io.StringReader

class ThreadDumpParserTest {
    private val parser = ThreadDumpParser()

    /**
     * ${'$'} writes a literal dollar sign in the raw string, so the worker-a frame reads
     * lambda$run$0. trimIndent strips the shared indent.
     */
    private val dump = """
        ----- pid 1234 at 2024-01-01 00:00:00 -----
        "Signal Catcher" daemon prio=10 tid=2 Runnable
          | group="system" sCount=0
          (no managed stack frames)

        "worker-a" prio=5 tid=11 Waiting
          at java.lang.Object.wait(Native Method)
          at com.example.Task.lambda${'$'}run${'$'}0(Unknown Source)

        "main" prio=5 tid=1 Native
          | group="main" sCount=1
          at android.os.MessageQueue.nativePollOnce(Native Method)
          at android.os.MessageQueue.next(MessageQueue.java:335)
          at com.moloco.sdk.Foo.<init>(Foo.kt)
          at com.example.App.onCreate(App.java:-2)

        "worker-b" prio=5 tid=12 Blocked
          at com.example.Lock.take(Lock.java:7)

        "worker-c" prio=5 tid=13 Blocked
          at com.example.Lock.take(Lock.java:8)
    """.trimIndent()

    @Test
    fun parsesEveryThreadAndFindsMain() {
        val threads = parser.parse(dump)
        assertEquals(listOf("Signal Catcher", "worker-a", "main", "worker-b", "worker-c"), threads.map { it.name })
        assertEquals(listOf(2L, 11L, 1L, 12L, 13L), threads.map { it.id })
        // Signal Catcher has only a detail line and the no-frames note, so it has 0 frames, while
        // main has four at lines.
        assertEquals(listOf(0, 2, 4, 1, 1), threads.map { it.frames.size })
        val main = parser.findMainThread(threads)!!
        assertEquals("Native", main.state)
        assertEquals("android.os.MessageQueue.nativePollOnce", main.frames[0].let { it.className + "." + it.methodName })
    }

    @Test
    fun frameFileAndLineForms() {
        val frames = parser.parse(dump).flatMap { it.frames }
        // Native Method and Unknown Source give neither file nor line, and Foo.kt gives a file
        // alone. App.java:-2 drops the negative line, and MessageQueue.java:335 keeps both.
        assertEquals(
            listOf(
                "wait null null", "lambda\$run\$0 null null", "nativePollOnce null null", "next MessageQueue.java 335",
                "<init> Foo.kt null", "onCreate App.java null", "take Lock.java 7", "take Lock.java 8",
            ),
            frames.map { "${it.methodName} ${it.fileName} ${it.lineNumber}" },
        )
    }

    @Test
    fun boundedParseKeepsMainPlusThreadsWithFrames() {
        // Signal Catcher is skipped for having no frames, worker-a fills the single slot, and main
        // is kept beyond it. Each thread keeps only its first frame.
        val threads = parser.parseReader(dump.reader().buffered(), maxThreads = 1, maxFrames = 1, frameMatcher = { it.startsWith("com.moloco.") })
        assertEquals(listOf("worker-a", "main"), threads.map { it.name })
        assertEquals(listOf(1, 1), threads.map { it.frames.size })
        // main's hasMatchingFrame records a frameMatcher hit, here on its third frame, past the cap
        assertEquals(listOf(false, true), threads.map { it.hasMatchingFrame })
        // main does not count against maxThreads: with 2, worker-a and worker-b fill the slots and
        // main comes along.
        assertEquals(listOf("worker-a", "main", "worker-b"), parser.parseReader(dump.reader().buffered(), maxThreads = 2).map { it.name })
    }

    @Test
    fun readErrorKeepsThreadsReadSoFar() {
        // The reader throws where it would report end of input. The added newline ends the last
        // line, so that line is returned before the failing read.
        val failing = object : StringReader(dump + "\n") {
            override fun read(cbuf: CharArray, off: Int, len: Int): Int =
                super.read(cbuf, off, len).also { if (it < 0) throw IOException("gone") }
        }
        val errors = mutableListOf<IOException>()
        // The error goes to onReadError instead of escaping, and the threads parsed up to it,
        // through worker-c, are still returned.
        val threads = parser.parseReader(failing.buffered(), maxThreads = 10, onReadError = { errors += it })
        assertEquals("gone", errors.single().message)
        assertEquals("worker-c", threads.last().name)
    }
}
