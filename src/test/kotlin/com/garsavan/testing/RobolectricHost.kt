package com.garsavan.testing

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.unity3d.player.UnityPlayer
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * What a device gives the SDK and Robolectric does not by itself: an installed app file (AppLovin
 * reads its date), a network with internet, and a resumed Activity, which is also Unity's.
 */
internal fun hostActivity(): Activity {
    val app = RuntimeEnvironment.getApplication()
    app.applicationInfo.sourceDir = File.createTempFile("base", ".apk").path
    goOnline(app)
    return Robolectric.buildActivity(Activity::class.java).setup().get().also { UnityPlayer.currentActivity = it }
}

/** Robolectric resets the network after each test, also for a context the SDK kept from an earlier one. */
internal fun goOnline(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Runs the main looper's posted work until [done] holds or [timeoutMillis] passes; returns [done]. */
internal fun runMainUntil(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > end) return done()
        Thread.sleep(20)
    }
}
