package com.garsavan.internal.debug

/**
 * Diagnostics reported to the remote debug log. [type] is a stable snake_case code, [data] holds
 * flat values (strings, numbers, booleans or null).
 */
internal interface RemoteDebugLog {
    /**
     * Values in data that are not strings, numbers, booleans or null may lose their structure when
     * reported.
     */
    fun error(type: String, message: String, throwable: Throwable? = null, data: Map<String, Any?> = emptyMap())

    fun warn(type: String, message: String, throwable: Throwable? = null, data: Map<String, Any?> = emptyMap())

    fun info(type: String, message: String, data: Map<String, Any?> = emptyMap())

    /** For users who are not sampled: reports go nowhere. */
    object Noop : RemoteDebugLog {
        // Every call returns at once and does nothing.
        override fun error(type: String, message: String, throwable: Throwable?, data: Map<String, Any?>) = Unit
        override fun warn(type: String, message: String, throwable: Throwable?, data: Map<String, Any?>) = Unit
        override fun info(type: String, message: String, data: Map<String, Any?>) = Unit
    }
}
