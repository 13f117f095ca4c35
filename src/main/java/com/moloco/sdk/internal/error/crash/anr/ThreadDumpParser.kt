package com.moloco.sdk.internal.error.crash.anr

import java.io.BufferedReader
import java.io.IOException

/**
 * Parses an ART thread dump (`traces.txt` format) into per-thread call stacks.
 * Callers can cap threads and frames via [parseReader]; the defaults (`Int.MAX_VALUE`) leave
 * frames uncapped.
 */
internal class ThreadDumpParser {

    class ThreadInfo(
        val name: String,
        val id: Long,
        val state: String,
        val frames: List<StackFrame>,
        val hasMatchingFrame: Boolean = false,
    )

    class StackFrame(
        val className: String,
        val methodName: String,
        val fileName: String?,
        val lineNumber: Int?,
    )

    /**
     * Unbounded parse: every header becomes a thread, including threads with no frames.
     */
    fun parse(dump: String): List<ThreadInfo> {
        return parseSequence(dump.lineSequence(), maxThreads = null)
    }

    /**
     * Bounded, streaming parse suited to large dumps.
     */
    fun parseReader(
        reader: BufferedReader,
        maxThreads: Int,
        maxFrames: Int = Int.MAX_VALUE,
        frameMatcher: (String) -> Boolean = { false },
        onReadError: (IOException) -> Unit = {},
    ): List<ThreadInfo> {
        return parseSequence(reader.lineSequence(), maxThreads, maxFrames, frameMatcher, onReadError)
    }

    private fun parseSequence(
        lines: Sequence<String>,
        // Null parses every thread without caps.
        maxThreads: Int?,
        maxFrames: Int = Int.MAX_VALUE,
        frameMatcher: (String) -> Boolean = { false },
        onReadError: (IOException) -> Unit = {},
    ): List<ThreadInfo> {
        // In bounded mode emitted counts only non-main threads; main is tracked separately by
        // mainEmitted.
        val threads = mutableListOf<ThreadInfo>()
        var emitted = 0
        var name = ""
        var id = -1L
        var state = ""
        var hasMatchingFrame = false
        var currentFrames = mutableListOf<StackFrame>()
        var inThread = false
        var mainEmitted = false
        // Per-thread frame cap, refreshed at each header.
        var currentMaxFrames = Int.MAX_VALUE
        var isMainThread = false
        // Read failure recorded by the catch below and reported after the loop.
        var readError: IOException? = null

        fun flushThread() {
            if (inThread) {
                // The frames list is handed over as is; flushThread then replaces currentFrames
                // instead of clearing it, so emitted threads keep their frames.
                val thread = ThreadInfo(
                    name = name,
                    id = id,
                    state = state,
                    frames = currentFrames,
                    hasMatchingFrame = hasMatchingFrame,
                )
                if (maxThreads == null) {
                    threads += thread
                } else {
                    // Main is emitted once without counting against `maxThreads`; other threads
                    // need at least one frame and a free slot.
                    if (thread.name == MAIN_THREAD_NAME && !mainEmitted) {
                        mainEmitted = true
                        threads += thread
                    } else if (thread.frames.isNotEmpty() && emitted < maxThreads) {
                        emitted++
                        threads += thread
                    }
                }
            }
            // Reset per-thread state so lines after a flush are ignored until the next header.
            inThread = false
            currentFrames = mutableListOf()
            hasMatchingFrame = false
            isMainThread = false
        }

        try {
            for (line in lines) {
                val header = THREAD_HEADER_REGEX.find(line)
                if (header != null) {
                    flushThread()
                    // Stop reading once main and maxThreads others are kept; a later main could
                    // not be emitted anyway.
                    if (maxThreads != null && mainEmitted && emitted >= maxThreads) break
                    name = header.groupValues[1]
                    id = header.groupValues[2].toLongOrNull() ?: -1L
                    state = header.groupValues[3]
                    inThread = true
                    // Only the first thread named main gets main treatment; a second one competes
                    // for normal slots.
                    isMainThread = name == MAIN_THREAD_NAME && !mainEmitted
                    currentMaxFrames = if (maxThreads == null) {
                        Int.MAX_VALUE
                    } else if (!isMainThread && emitted >= maxThreads) {
                        // Non-main headers past N can't be emitted; 0 silences their frames.
                        // Pending main keeps full-budget capture.
                        0
                    } else {
                        maxFrames
                    }
                    continue
                }
                if (!inThread) continue
                // Frames past the cap are still matched for main so hasMatchingFrame can be set from
                // any frame, even beyond maxFrames.
                val frameFull = currentFrames.size >= currentMaxFrames
                // Drop frames only when the thread is not main (per-thread cap).
                if (frameFull && !isMainThread) continue
                val frameMatch = FRAME_REGEX.find(line) ?: continue
                // For main, hasMatchingFrame records whether any frame satisfied frameMatcher.
                if (isMainThread && !hasMatchingFrame && frameMatcher(frameMatch.groupValues[1])) {
                    hasMatchingFrame = true
                }
                // Frame matched but at-cap main only needs hasMatchingFrame flagging above, no alloc.
                if (frameFull) continue
                val source = frameMatch.groupValues[3]
                val fileLineMatch = FILE_LINE_REGEX.find(source)
                // "Foo.java:42" gives file and line; a bare "Foo.java" keeps the file with no
                // line; the native and unknown labels give neither.
                val fileName: String? = fileLineMatch?.groupValues?.get(1)
                    ?: source.takeIf { it.isNotBlank() && it != NATIVE_METHOD_LABEL && it != UNKNOWN_SOURCE_LABEL }
                // Negative or missing line numbers become null.
                val lineNumber = fileLineMatch?.groupValues?.get(2)?.toIntOrNull()?.takeIf { it >= 0 }
                currentFrames += StackFrame(
                    className = frameMatch.groupValues[1],
                    methodName = frameMatch.groupValues[2],
                    fileName = fileName,
                    lineNumber = lineNumber,
                )
            }
        } catch (io: IOException) {
            // Keep the threads parsed so far and report the failure through [onReadError].
            readError = io
        }
        // The error is reported before the final flush, so the thread being read when reading
        // failed is still kept.
        readError?.let(onReadError)
        // Emits the last thread, which no following header flushes.
        flushThread()
        return threads
    }

    fun findMainThread(threads: List<ThreadInfo>): ThreadInfo? {
        return threads.firstOrNull { it.name == MAIN_THREAD_NAME }
    }

    private companion object {
        /**
         * Groups are name, tid and state; the optional daemon token is matched but not captured.
         */
        val THREAD_HEADER_REGEX = Regex("""^"(.+)"(?: daemon)? prio=\d+ tid=(\d+) (\S+)""")
        /**
         * Class and method split at the last dot before the parenthesis, since the class group is
         * greedy; "<init>" and lambda names with $ or - are allowed.
         */
        val FRAME_REGEX = Regex("""^\s+at\s+([\w.$]+)\.([\w$<>-]+)\((.*)\)\s*$""")
        val FILE_LINE_REGEX = Regex("""^(.+):(-?\d+)$""")
        const val MAIN_THREAD_NAME = "main"

        // Source tokens treated as no source.
        const val NATIVE_METHOD_LABEL = "Native Method"
        const val UNKNOWN_SOURCE_LABEL = "Unknown Source"
    }
}
