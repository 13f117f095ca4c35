/*
 * Drives ExoTextureView from the gateway against a loopback server serving a one-second mu-law
 * WAV. Three tests check the listener's event order through play, reuse, surface loss and an HTTP
 * failure. Two tests use no source: one checks how duration, speed and volume are clamped on the
 * underlying player, the other how the pool handles idle players.
 */
package com.lormetix.adn.playback

import androidx.media3.common.C
import com.lormetix.adn.MediaServer
import com.lormetix.adn.RecordingPlayerListener
import com.lormetix.adn.idleUntil
import com.lormetix.adn.initSdk
import com.lormetix.adn.muLawWav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExoTextureViewTest {
    val app = RuntimeEnvironment.getApplication()
    val listener = RecordingPlayerListener()

    @Before
    fun setUp() = initSdk()

    @Test
    fun playsToTheEndAgainAfterReuse() = MediaServer(muLawWav(1)).use { server ->
        val view = SafeExoGateway.createView(app, listener, true) as ExoTextureView
        repeat(2) {
            // The second round reuses the player: ensurePlayer resets it.
            listener.events.clear()
            view.ensurePlayer()
            view.setDataSource(server.url("/ad.wav"))
            view.play()
            idleUntil { "completion" in listener.events }
            assertEquals(listOf("preparing", "started", "completion"), listener.events)
            // 1000 ms is the one second of audio that muLawWav(1) encodes.
            assertEquals(1000, view.duration)
        }
        view.release()
        assertEquals(1, PlayerPool.playerPool.size)
    }

    @Test
    fun playbackResumesWhenItsSurfaceComesBack() = MediaServer(muLawWav(1)).use { server ->
        val view = SafeExoGateway.createView(app, listener, false) as ExoTextureView
        view.ensurePlayer()
        view.setDataSource(server.url("/ad.wav"))
        view.play()
        idleUntil { "started" in listener.events }
        // A 0x0 size is taken as the surface going away and is reported as destroy. The following
        // real size brings playback back, giving a second started.
        view.onSurfaceSizeChanged(0, 0)
        view.onSurfaceSizeChanged(320, 180)
        idleUntil { "completion" in listener.events }
        assertEquals(listOf("preparing", "started", "destroy", "started", "completion"), listener.events)
        view.release()
    }

    @Test
    fun failingSourceReportsTheHttpError() = MediaServer(ByteArray(0)).use { server ->
        val view = SafeExoGateway.createView(app, listener, false)!!
        view.ensurePlayer()
        view.setDataSource(server.url("/missing"))
        // More than one event means something followed preparing, here the error.
        idleUntil { listener.events.size > 1 }
        // The 404 from /missing reaches the listener as error 2004.
        assertEquals(listOf("preparing", "error 2004"), listener.events)
        view.release()
    }

    @Test
    fun speedVolumeAndUnknownDurationRules() {
        val view = SafeExoGateway.createView(app, listener, false) as ExoTextureView
        view.ensurePlayer()
        val player = view.exoPlayer.player
        assertEquals(0, view.duration) // C.TIME_UNSET before any source
        // Long.MAX_VALUE saturates at Int.MAX_VALUE, while C.TIME_UNSET, an unknown duration, maps
        // to 0 rather than to a clamped negative.
        assertEquals(Int.MAX_VALUE, ExoTextureView.clampToInt(Long.MAX_VALUE))
        assertEquals(0, ExoTextureView.clampToInt(C.TIME_UNSET))
        // Speeds of 0 and below fall back to 1, 500 is capped at 100, and 1.5 passes unchanged.
        for ((asked, used) in listOf(0f to 1f, -2f to 1f, 500f to 100f, 1.5f to 1.5f)) {
            view.setSpeed(asked)
            assertEquals(used, player.playbackParameters.speed)
        }
        // Only one value reaches the player; with 0.2 and 0.7 it is 0.7.
        view.setVolume(0.2f, 0.7f)
        assertEquals(0.7f, player.volume)
        view.release()
        // Releasing this view, created with false, ends the player itself.
        assertTrue(player.isReleased)
    }

    @Test
    fun poolKeepsOneIdlePlayer() {
        // Prewarming fills the pool in the background, so the test idles until one player is
        // there.
        SafeExoGateway.prewarmPlayers()
        idleUntil { PlayerPool.playerPool.size == 1 }
        val prewarmed = PlayerPool.playerPool.peekFirst()
        // Acquiring takes that idle player out of the pool instead of building a new one.
        assertSame(prewarmed, PlayerPool.acquirePlayer(app, true).player)
        assertEquals(0, PlayerPool.playerPool.size)

        // With the pool empty, each acquire builds its own player.
        val a = PlayerPool.acquirePlayer(app, true)
        val b = PlayerPool.acquirePlayer(app, true)
        assertNotSame(a.player, b.player)
        // Releasing a leaves it idle. Releasing b then keeps b and ends a, so only the most
        // recently released player stays idle.
        PlayerPool.releasePlayer(a, true)
        PlayerPool.releasePlayer(b, true)
        assertEquals(listOf(b.player), PlayerPool.playerPool.toList())
        assertTrue(a.player.isReleased)
    }
}
