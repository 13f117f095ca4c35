package com.garsavan.internal.service

import com.garsavan.internal.storage.LocalStorage
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Counts sessions and measures the last one, persisted in [storage] so the values survive
 * restarts. A session runs from its [refreshSession] to the last [updateActivityTime] before the
 * next one.
 */
internal class SessionManager(
    private val storage: LocalStorage,
    private val timeProvider: TimeProvider,
) {
    /**
     * Every field access holds this lock. Each method reads and then writes several fields, and
     * two calls may run at once.
     */
    private val mutex = Mutex()
    private var loaded = false
    private var sessionCount = 0L
    private var sessionStart = 0L
    private var lastActivity = 0L
    private var lastSessionLength = 0L

    /** Starts a new session; the one that ends here becomes the last session length, in ms. */
    suspend fun refreshSession() = mutex.withLock {
        load()
        val now = timeProvider.currentTimeMillis()
        // Zero means no earlier session, so the first refresh records no length.
        if (sessionStart > 0L) {
            // For example, start 10,000 and last activity 70,000 give 60,000 ms. A clock that
            // moved back gives 0, never a negative length.
            lastSessionLength = (lastActivity - sessionStart).coerceAtLeast(0L)
            storage.put(KEY_LAST_SESSION_LENGTH, lastSessionLength.toString())
        }
        sessionCount++
        sessionStart = now
        lastActivity = now
        storage.put(KEY_SESSION_COUNT, sessionCount.toString())
        storage.put(KEY_SESSION_START, now.toString())
        storage.put(KEY_LAST_ACTIVITY, now.toString())
    }

    suspend fun updateActivityTime() = mutex.withLock {
        load()
        lastActivity = timeProvider.currentTimeMillis()
        storage.put(KEY_LAST_ACTIVITY, lastActivity.toString())
    }

    suspend fun getSessionCount(): Long = mutex.withLock { load(); sessionCount }

    suspend fun getLastSessionLength(): Long = mutex.withLock { load(); lastSessionLength }

    // Read once from storage; afterwards the fields are the source of truth.
    private suspend fun load() {
        if (loaded) return
        // Missing or unparsable values become 0, which reads as a first run.
        sessionCount = storage.get(KEY_SESSION_COUNT, "0").toLongOrNull() ?: 0L
        sessionStart = storage.get(KEY_SESSION_START, "0").toLongOrNull() ?: 0L
        lastActivity = storage.get(KEY_LAST_ACTIVITY, "0").toLongOrNull() ?: 0L
        lastSessionLength = storage.get(KEY_LAST_SESSION_LENGTH, "0").toLongOrNull() ?: 0L
        loaded = true
    }

    private companion object {
        const val KEY_SESSION_COUNT = "session_count"
        const val KEY_SESSION_START = "session_start"
        const val KEY_LAST_ACTIVITY = "session_last_activity"
        const val KEY_LAST_SESSION_LENGTH = "session_last_length"
    }
}
