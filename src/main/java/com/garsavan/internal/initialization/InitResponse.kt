package com.garsavan.internal.initialization

/** The user group the config init settled on, and whether it came from the cache after a failed call. */
internal sealed class InitResponse {
    /**
     * Holdout and Trial carry the same fields; only the group differs.
     */
    data class Holdout(val isFromCacheAfterException: Boolean, val cacheTimestamp: Long?) : InitResponse()
    data class Trial(val isFromCacheAfterException: Boolean, val cacheTimestamp: Long?) : InitResponse()
}
