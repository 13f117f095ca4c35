/*
 * Walks the probe through its states across repeated initSdk calls. A zero eexop turns it off and
 * makes the gateway return no view. Playback errors disable it once their count reaches eefrt, and
 * that disable survives a re-init until the app's versionName changes.
 */
package com.lormetix.adn.playback

import com.lormetix.adn.initSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExoPlayerProbeTest {
    val app = RuntimeEnvironment.getApplication()

    fun setAppVersion(version: String) {
        // Edits Robolectric's package info in place, so the next init reads the new versionName.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = version
    }

    @Test
    fun gatedBySettingThenDisabledByErrorsUntilTheAppVersionChanges() {
        initSdk("eexop" to 0)
        assertFalse(ExoPlayerProbe.isAvailable())
        assertEquals(ExoPlayerProbe.ProbeStatus.SETTING_OFF, ExoPlayerProbe.getState())
        assertEquals(null, SafeExoGateway.createView(app, null, false))

        setAppVersion("1.0")
        initSdk("eefrt" to 2)
        assertTrue(ExoPlayerProbe.isAvailable())
        assertEquals("1.4.1", ExoPlayerProbe.getMediaVersion())
        // With eefrt at 2, the first error leaves the probe available, and the second reaches the
        // limit and disables it.
        ExoPlayerProbe.onPlaybackError(2004, null)
        assertTrue(ExoPlayerProbe.isAvailable())
        ExoPlayerProbe.onPlaybackError(2004, null)
        assertFalse(ExoPlayerProbe.isAvailable())

        // A restart keeps the disable; a new app version clears it.
        initSdk("eefrt" to 2)
        assertFalse(ExoPlayerProbe.isAvailable())
        assertEquals(ExoPlayerProbe.ProbeStatus.PLAYBACK_ERROR, ExoPlayerProbe.getState())
        setAppVersion("1.1")
        initSdk("eefrt" to 2)
        assertTrue(ExoPlayerProbe.isAvailable())
        assertEquals(ExoPlayerProbe.ProbeStatus.NONE, ExoPlayerProbe.getState())
    }
}
