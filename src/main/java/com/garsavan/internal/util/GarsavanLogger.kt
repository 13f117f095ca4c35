package com.garsavan.internal.util

import android.util.Log

/**
 * SDK log output. Info and debug lines are written only while logs are enabled; warnings and
 * errors are always written.
 */
internal object GarsavanLogger {
    // The setter is private so that Java and Unity see a single setEnableLogs method.
    @Volatile
    var enableLogs: Boolean = false
        private set

    /**
     * The one public setter. The field is volatile, so the change is seen by logging calls on any
     * thread.
     */
    fun setEnableLogs(enabled: Boolean) {
        enableLogs = enabled
    }

    fun info(tag: String, msg: String) {
        if (enableLogs) Log.i(tag, msg)
    }

    fun debug(tag: String, msg: String) {
        if (enableLogs) Log.d(tag, msg)
    }

    /**
     * A null throwable logs the message alone.
     */
    fun warn(tag: String, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
    }

    fun error(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }
}
