/*
 * Covers preloading through the gateway against the loopback server, cancelling a preload
 * mid-download, the analytics event logged when a download completes, and the sizing rule for
 * cache chunks. Preload outcomes are read from RecordingPreloadListener, whose await returns once
 * a terminal callback has arrived.
 */
package com.lormetix.adn.playback

import com.lormetix.adn.MediaServer
import com.lormetix.adn.RecordingPreloadListener
import com.lormetix.adn.ad.AdRequest
import com.lormetix.adn.analytics.AnalyticsLogger
import com.lormetix.adn.initSdk
import com.lormetix.adn.muLawWav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoCacheManagerTest {
    @Before
    fun setUp() = initSdk()

    @Test
    fun preloadCachesTheFileThenReportsItAlreadyCached() = MediaServer(muLawWav(1)).use { server ->
        val url = server.url("/ad.wav")
        assertFalse(SafeExoGateway.isCached(url))
        // 64 KB asked for, the 8 KB file ends first: the whole file and its length are cached.
        val first = RecordingPreloadListener()
        SafeExoGateway.startPreload(url, 65536, 800, first)
        assertEquals(listOf("start", "complete"), first.await())
        assertTrue(SafeExoGateway.isCached(url))

        val again = RecordingPreloadListener()
        // Once the whole file is cached, a second preload of the same url reports only already
        // cached, with no start.
        SafeExoGateway.startPreload(url, 4096, 800, again)
        assertEquals(listOf("already cached"), again.await())
    }

    @Test
    fun cancelInterruptsARunningPreload() = MediaServer(muLawWav(1)).use { server ->
        val url = server.url("/slow")
        val listener = RecordingPreloadListener()
        // /slow stops after 4 KB until it is released, so the cancel lands while the download is
        // still open.
        SafeExoGateway.startPreload(url, 65536, 0, listener)
        assertTrue(server.requested.await(10, TimeUnit.SECONDS))
        VideoCacheManager.cancelPreload(url)
        // Releasing the server lets its handler finish. The preload has been cancelled by then and
        // reports interrupted.
        server.release.countDown()
        assertEquals(listOf("start", "interrupted"), listener.await())
        // The part downloaded before the cancel does not count as cached.
        assertFalse(SafeExoGateway.isCached(url))
    }

    @Test
    fun bitrateReportLogsRequestedAndMeasuredKbps() {
        // 125000 bytes in 1 s = 1000 kbit/s.
        BitrateReportListener(125000, AdRequest("unit-1", 800)).onComplete("u", 125000, 125000, 1000)
        // request_bitrate is the 800 given in AdRequest and download_bitrate is the measured rate.
        // The message is read back as the latest log line under the logger's tag.
        assertEquals("event 6000906 {ad_unit_id=unit-1, request_bitrate=800, download_bitrate=1000}",
            ShadowLog.getLogsForTag(AnalyticsLogger.TAG).last().msg)
    }

    @Test
    fun chunkSizeIsOneSecondOfVideoWithin16KbAnd1Mb() {
        // Bitrate is in kbit/s, so one second is kbps × 125 bytes. 0 falls back to 64 KB, 100
        // gives 12500 and is raised to 16 KB, 2000 gives 250000 as is, and 100000 gives 12.5 MB,
        // which is capped at 1 MB.
        assertEquals(64 * 1024L, VideoCacheManager.chunkSizeFor(0))
        assertEquals(16 * 1024L, VideoCacheManager.chunkSizeFor(100))
        assertEquals(250000L, VideoCacheManager.chunkSizeFor(2000))
        assertEquals(1024 * 1024L, VideoCacheManager.chunkSizeFor(100000))
    }
}
