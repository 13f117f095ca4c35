package com.garsavan.internal.backend

/** Where a backend call failed, as reported in remote debug logs. */
internal enum class RequestPhase(val wireValue: String) {
    /**
     * wireValue is what the logs carry, so keep it stable when renaming a constant.
     */
    REQUEST("request"),
    DECODE("decode"),
    ENCODE("encode"),
}
