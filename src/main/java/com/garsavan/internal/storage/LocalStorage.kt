package com.garsavan.internal.storage

/** Key-value string storage that persists SDK state (event queue, config cache, session counters). */
internal interface LocalStorage {
    /**
     * Returns default when the key has never been put.
     */
    suspend fun get(key: String, default: String): String
    suspend fun put(key: String, value: String)
}
