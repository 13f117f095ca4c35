/*
 * Drives the ad SDK end to end on a Robolectric device: init with server settings, the ExoPlayer
 * probe, three preloads from an in-process HTTP server, two playback rounds plus settings on one
 * player view, pool release and prewarm, the probe across simulated restarts, and the attribution
 * providers. Listener callbacks can arrive off the test thread, so they append to copy-on-write
 * lists. The test thread polls those lists through waitFor, which also advances the main looper
 * and its clock. A latch ties the server to the cancel step, so the /slow response stays half sent
 * until cancelPreload has run.
 */
package example

import android.content.Context
import android.os.Looper
import com.lormetix.adn.ad.AdRequest
import com.lormetix.adn.analytics.AnalyticsLogger
import com.lormetix.adn.attribution.AdjustAdidProvider
import com.lormetix.adn.attribution.AppsFlyerProvider
import com.lormetix.adn.managers.LormeTixAdSdk
import com.lormetix.adn.playback.BitrateReportListener
import com.lormetix.adn.playback.ExoPlayerProbe
import com.lormetix.adn.playback.ExoTextureView
import com.lormetix.adn.playback.PlayerPool
import com.lormetix.adn.playback.SafeExoGateway
import com.lormetix.adn.playback.VideoCacheManager
import com.lormetix.adn.player.PlayerListener
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/**
 * com.lormetix.adn: the host app's init, then a preload and a playback of a 1 s WAV served on
 * 127.0.0.1, the ExoPlayer probe and the attribution ids. Waits run Robolectric's main looper and clock.
 */
fun runLormetixExample(context: Context) {
    // The host's part: app context and server settings, before the first probe.
    LormeTixAdSdk.getInstance().init(context, mapOf("eexop" to 1, "eefrt" to 2))
    println("probe: available=${ExoPlayerProbe.isAvailable()} state=${ExoPlayerProbe.getState()} media3=${ExoPlayerProbe.getMediaVersion()}")

    // 1 s of 8 kHz mono mu-law audio in a WAV file; /slow sends 4 KB, then waits until the preload is cancelled.
    val wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + 8000).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(7).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(8000).array()
    // Counted down only after cancelPreload, so the /slow handler keeps its connection open, with
    // 4096 bytes sent, until the cancel has reached a running download.
    val cancelled = CountDownLatch(1)
    // Port 0 lets the system pick a free loopback port, which is read back from server.address for
    // the URL.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // Every request lands here whatever its path. runCatching swallows write failures, such as a
    // client that has already dropped the connection after a cancel, so close still runs.
    server.createContext("/") { ex ->
        runCatching {
            // The declared length is the whole file, 44 + 8000 = 8044 bytes, even for /slow, so
            // the client expects 8044 while only 4096 arrive before the wait.
            ex.sendResponseHeaders(200, wav.size.toLong())
            // Any other path, including /ad.wav, is sent whole from byte 0.
            val from = if (ex.requestURI.path == "/slow") 4096 else 0
            if (from > 0) {
                ex.responseBody.write(wav, 0, from)
                ex.responseBody.flush()
                // With no executor set, this blocks the server's own handler thread, so no other
                // request is served until the latch opens.
                cancelled.await()
            }
            // After the wait, /slow sends the remaining 8044 - 4096 = 3948 bytes; other paths send
            // all 8044.
            ex.responseBody.write(wav, from, wav.size - from)
        }
        ex.close()
    }
    server.start()
    val url = "http://127.0.0.1:${server.address.port}/ad.wav"
    // Each round idles the main looper for 10 ms of Robolectric time and sleeps 10 ms of real
    // time. That gives at most 300 rounds, about 3 s. On timeout it returns without error, so the
    // next print shows whatever state was reached.
    fun waitFor(done: () -> Boolean) {
        for (i in 0 until 300) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    // Preload into the cache, reported by BitrateReportListener; then a preload that is cancelled.
    val results = CopyOnWriteArrayList<String>()
    // Records every preload callback as text. Only onComplete is forwarded to the optional report
    // listener, which is how BitrateReportListener sees the finished download.
    fun preloadListener(report: VideoCacheManager.PreloadListener?) = object : VideoCacheManager.PreloadListener {
        override fun onStart(url: String) { results += "onStart" }
        override fun onProgress2(url: String, cachedBytes: Long, expectedLength: Long) { results += "onProgress2 $cachedBytes/$expectedLength" }
        override fun onComplete(url: String, totalBytes: Long, downloadedBytes: Long, elapsedMs: Long) {
            report?.onComplete(url, totalBytes, downloadedBytes, elapsedMs)
            results += "onComplete total=$totalBytes downloaded=$downloadedBytes ms=$elapsedMs"
        }
        override fun onError(url: String, error: Exception) { results += "onError $error" }
        override fun onInterrupted(url: String, expectedLength: Long, cachedBytesAtInterruption: Long, elapsedMs: Long) { results += "onInterrupted cached=$cachedBytesAtInterruption" }
        override fun onAlreadyCached(url: String, cachedBytesOnly: Long) { results += "onAlreadyCached $cachedBytesOnly" }
    }
    // Asks for 64 KB of a file that is only 8044 bytes long, so the completion totals show what
    // the cache reports when the file is smaller than the request.
    SafeExoGateway.startPreload(url, 65536, 800, preloadListener(BitrateReportListener(65536, AdRequest("unit-1", 800))))
    waitFor { results.any { it.startsWith("onComplete") || it.startsWith("onError") } }
    println("preload $url (64 KB asked, ${wav.size} B file): $results; isCached=${SafeExoGateway.isCached(url)}")
    // The last line logged under the analytics tag, or null if the report logged nothing.
    println("bitrate report: ${ShadowLog.getLogsForTag(AnalyticsLogger.TAG).lastOrNull()?.msg}")
    results.clear()
    // Same URL a second time with no report listener; the printed callbacks show how a URL that is
    // already cached is answered.
    SafeExoGateway.startPreload(url, 4096, 800, preloadListener(null))
    waitFor { results.isNotEmpty() }
    println("preload again: $results")
    results.clear()
    val slow = url.replace("/ad.wav", "/slow")
    SafeExoGateway.startPreload(slow, 65536, 800, preloadListener(null))
    // Waits until a writer is registered for the URL, so the cancel below hits a download in
    // progress rather than one not yet started.
    waitFor { VideoCacheManager.activeWriters.containsKey(slow) }
    // Cancel must come before the latch is released; the other way round, the server would finish
    // the body and the preload could complete instead of being interrupted.
    VideoCacheManager.cancelPreload(slow)
    cancelled.countDown()
    waitFor { results.any { it.startsWith("onInterrupted") } }
    println("cancelled preload: $results; isCached=${SafeExoGateway.isCached(slow)}")

    // The player view plays the cached file to its end, twice (the second time on the reset player).
    val events = CopyOnWriteArrayList<String>()
    val listener = object : PlayerListener {
        override fun onPreparing() { events += "onPreparing" }
        override fun onPlaybackStarted() { events += "onPlaybackStarted" }
        override fun onCompletion() { events += "onCompletion" }
        override fun onVideoSizeChanged(width: Int, height: Int) { events += "onVideoSizeChanged ${width}x$height" }
        override fun onViewDestroy() { events += "onViewDestroy" }
        override fun onError(code: Int, e: Exception) { events += "onError $code" }
    }
    // The cast is needed for ensurePlayer, exoPlayer and the other ExoTextureView members used
    // below.
    val view = SafeExoGateway.createView(context, listener, true) as ExoTextureView
    for (round in 1..2) {
        events.clear()
        // Called in each round, so the second round runs on the player as it was left after the
        // first completion.
        view.ensurePlayer()
        view.setDataSource(url)
        view.play()
        waitFor { "onCompletion" in events || events.any { it.startsWith("onError") } }
        println("player round $round: $events duration=${view.duration} position=${view.currentPosition}")
    }
    events.clear()
    view.setLooping(true)
    view.seekTo(250)
    // The speed read back from the underlying player below shows what the player actually took for
    // 500.
    view.setSpeed(500f)
    view.setVolume(0.3f, 0.6f)
    view.play()
    waitFor { view.isPlaying }
    val player = view.exoPlayer.player
    println("player loop/seek/speed(500)/volume(0.3,0.6): playing=${view.isPlaying} speed=${player.playbackParameters.speed} volume=${player.volume} repeat=${player.repeatMode}")
    // A zero-sized surface; the events and playing state printed next show how the view reacts.
    view.onSurfaceSizeChanged(0, 0)
    println("player surface (0,0): $events playing=${view.isPlaying}")
    view.release()
    // Prints whether the view is still valid and how many players the pool holds after release.
    println("player released: valid=${view.isValid} pooled=${PlayerPool.playerPool.size}")
    // Empties the pool first, so the prewarm is seen adding exactly one player.
    PlayerPool.releaseAllPlayers()
    SafeExoGateway.prewarmPlayers()
    waitFor { PlayerPool.playerPool.size == 1 }
    println("player prewarm: pooled=${PlayerPool.playerPool.size}")
    // Stopped once playback is done; the probe and attribution steps make no requests.
    server.stop(0)

    // eefrt=2 playback errors disable ExoPlayer; the disable outlives a restart until the app version changes.
    repeat(2) { ExoPlayerProbe.onPlaybackError(2004, null) }
    ExoPlayerProbe.available = null // a process restart
    println("probe after 2 errors and a restart: available=${ExoPlayerProbe.isAvailable()} state=${ExoPlayerProbe.getState()}")
    // Changes the version name in Robolectric's package manager, then resets the cached
    // availability, so the probe is evaluated again under a new app version.
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "2.0"
    ExoPlayerProbe.available = null
    println("probe after an app update: available=${ExoPlayerProbe.isAvailable()} state=${ExoPlayerProbe.getState()}")

    // Attribution ids (neither SDK is in this app).
    for (provider in listOf(AdjustAdidProvider(), AppsFlyerProvider())) {
        val id = provider.resolveId()
        // The same fixed id is passed to each provider, so the two printed results differ only by
        // provider.
        val result = provider.createResult("id-123")
        println("${provider.name}: resolveId=(${id.first}, ${id.second}) createResult=(${result.providerId}, ${result.dimensionValue})")
    }
}
