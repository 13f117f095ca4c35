package com.garsavan.internal.storage

import java.util.concurrent.ConcurrentHashMap

/** [LocalStorage] that lives only as long as the process, for when DataStore is unavailable. */
internal class InMemoryLocalStorage : LocalStorage {
    /**
     * A concurrent map, so get and put may run on different threads at once. Nothing survives the
     * process.
     */
    private val values = ConcurrentHashMap<String, String>()

    override suspend fun get(key: String, default: String): String = values[key] ?: default

    override suspend fun put(key: String, value: String) {
        values[key] = value
    }
}
