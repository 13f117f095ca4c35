/*
 * Shared fixtures for the Robolectric tests. initSdk resets the SDK's static playback state before
 * each init. muLawWav builds a short WAV, which MediaServer serves over loopback HTTP. idleUntil
 * advances the main looper while background work runs. The two recording listeners turn player and
 * preload callbacks into string lists that tests compare with expected event orders, and the
 * preload recorder also offers a latch for its terminal callback. A test calls initSdk first,
 * because the probe, cache and pool it clears are static and would otherwise carry over from an
 * earlier test.
 */
package com.lormetix.adn

import android.os.Looper
import com.lormetix.adn.managers.LormeTixAdSdk
import com.lormetix.adn.playback.ExoPlayerProbe
import com.lormetix.adn.playback.PlayerPool
import com.lormetix.adn.playback.VideoCacheManager
import com.lormetix.adn.player.PlayerListener
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The host's part for one test: a fresh probe, cache and pool, then init with eexop=1 and [settings]. */
fun initSdk(vararg settings: Pair<String, Int>) {
    // Clearing the stored probe result keeps an earlier test's result from being reused by the
    // init below.
    ExoPlayerProbe.available = null
    // The cache is released and then dropped, so the next use gets a new instance instead of the
    // previous test's.
    VideoCacheManager.instance?.release()
    VideoCacheManager.instance = null
    PlayerPool.playerPool.clear()
    // In a Map plus, later pairs win, so initSdk("eexop" to 0) sends eexop=0 together with the
    // default eefrt=20.
    LormeTixAdSdk.getInstance().init(RuntimeEnvironment.getApplication(), mapOf("eexop" to 1, "eefrt" to 20) + settings)
}

/** 8 kHz mono G.711 mu-law: no decoder for it under Robolectric, so the player runs on its clock to the end. */
fun muLawWav(seconds: Int): ByteArray {
    // Each sample is one byte at 8000 samples per second, so muLawWav(1) has 8000 data bytes, or
    // 8044 in all with the 44-byte header.
    val data = 8000 * seconds
    // WAV fields are little-endian. The RIFF size counts everything after its own 8 bytes, which
    // is 36 + data (8036 for one second).
    return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(7).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(data).array()
}

/** Serves [body] on 127.0.0.1; /missing answers 404, /slow sends 4 KB and waits for [release]. */
class MediaServer(val body: ByteArray) : AutoCloseable {
    /**
     * Counted down once /slow has flushed its first 4 KB, so a test knows the download has begun.
     */
    val requested = CountDownLatch(1)
    /**
     * /slow holds back the rest of its body until a test counts this down or 10 s pass.
     */
    val release = CountDownLatch(1)
    /**
     * Port 0 lets the system pick a free port, and url reads it back from the bound address.
     */
    val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            when (ex.requestURI.path) {
                "/missing" -> ex.sendResponseHeaders(404, -1)
                else -> runCatching {
                    ex.sendResponseHeaders(200, body.size.toLong())
                    // The full body.size has already been declared as the length, so /slow needs a
                    // body of at least 4096 bytes to split.
                    if (ex.requestURI.path == "/slow") {
                        ex.responseBody.write(body, 0, 4096)
                        ex.responseBody.flush()
                        requested.countDown()
                        release.await(10, TimeUnit.SECONDS)
                        ex.responseBody.write(body, 4096, body.size - 4096)
                    } else {
                        ex.responseBody.write(body)
                    }
                }
            }
            ex.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * A delay of 0 stops the server at once, without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}

/** Runs the main looper (and the clock) until [done] holds, for up to 30 s of simulated time. */
fun idleUntil(done: () -> Boolean) {
    // 300 rounds of 100 ms give the 30 s bound. If done never holds, the function simply returns
    // and the caller's assertion reports the failure.
    repeat(300) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The real sleep gives the HTTP server thread and other background threads time to make
        // progress between simulated steps.
        Thread.sleep(10)
    }
}

/**
 * Each callback is recorded as a short tag. onError keeps its code so tests can compare it, while
 * size drops the dimensions.
 */
class RecordingPlayerListener : PlayerListener {
    /**
     * Copy-on-write, so the test thread can read and compare the list while callbacks append to
     * it.
     */
    val events = CopyOnWriteArrayList<String>()
    override fun onPreparing() { events += "preparing" }
    override fun onPlaybackStarted() { events += "started" }
    override fun onCompletion() { events += "completion" }
    override fun onVideoSizeChanged(width: Int, height: Int) { events += "size" }
    override fun onViewDestroy() { events += "destroy" }
    override fun onError(code: Int, e: Exception) { events += "error $code" }
}

/**
 * Only the four terminal callbacks release done. onStart is recorded and onProgress2 is ignored.
 */
class RecordingPreloadListener : VideoCacheManager.PreloadListener {
    val events = CopyOnWriteArrayList<String>()
    val done = CountDownLatch(1)
    /**
     * Waits up to 10 s and then returns the live list either way, so a timeout shows up as missing
     * events in the caller's assertion.
     */
    fun await(): List<String> = events.also { done.await(10, TimeUnit.SECONDS) }
    override fun onStart(url: String) { events += "start" }
    override fun onProgress2(url: String, cachedBytes: Long, expectedLength: Long) {}
    override fun onComplete(url: String, totalBytes: Long, downloadedBytes: Long, elapsedMs: Long) { events += "complete"; done.countDown() }
    override fun onError(url: String, error: Exception) { events += "error"; done.countDown() }
    override fun onInterrupted(url: String, expectedLength: Long, cachedBytesAtInterruption: Long, elapsedMs: Long) { events += "interrupted"; done.countDown() }
    override fun onAlreadyCached(url: String, cachedBytesOnly: Long) { events += "already cached"; done.countDown() }
}
