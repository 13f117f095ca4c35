package com.garsavan.internal.util

import android.os.Handler
import android.os.Looper

internal object AndroidHandler {
    /** A handler on the main looper, so posted callbacks run on the UI thread whatever the caller's thread. */
    fun createHandler(): Handler = Handler(Looper.getMainLooper())

    /**
     * Reads an Android system property (set with `adb shell setprop`) through the hidden
     * SystemProperties class; an unset property or a failed lookup gives "".
     */
    fun getAndroidSystemProperty(name: String): String = try {
        // SystemProperties is not public API, so it is found by reflection. Its get is static,
        // hence the null receiver passed to invoke.
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, name) as? String ?: ""
    } catch (e: Exception) {
        GarsavanLogger.warn("AndroidHandler", "Failed to read system property $name", e)
        ""
    }
}
