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
    setOnline(app, true)
    // setup() drives the Activity to resumed before it is handed to Unity's static slot.
    return Robolectric.buildActivity(Activity::class.java).setup().get().also { UnityPlayer.currentActivity = it }
}

/**
 * Sets the host's network as ConnectivityMonitor reads it (INTERNET on the active network or not);
 * going online also tells the registered callbacks, as a reconnect does.
 */
fun setOnline(context: Context, online: Boolean) {
    val manager = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    // Callbacks are told only when going online; going offline changes the capabilities without
    // any callback.
    if (online) shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
}

/** Runs the main looper until [condition] holds; fails after [timeoutMs]. */
fun awaitTrue(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // The condition is tested before the deadline, so a condition that already holds passes even
    // with a zero timeout.
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep lets background threads move on between looper idles.
        Thread.sleep(20)
    }
}
