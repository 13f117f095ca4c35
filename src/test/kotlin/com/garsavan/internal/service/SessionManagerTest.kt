/*
 * Checks that SessionManager counts sessions and measures the last one from its start to its last
 * activity. Both values must survive a new instance on the same storage.
 */
package com.garsavan.internal.service

import com.garsavan.internal.storage.InMemoryLocalStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SessionManagerTest {
    private var now = 1_000L
    private val time = object : TimeProvider { override fun currentTimeMillis() = now }

    @Test
    fun countsSessionsAndMeasuresTheLastOneAcrossRestarts() = runBlocking {
        val storage = InMemoryLocalStorage()
        val sessions = SessionManager(storage, time)
        sessions.refreshSession()
        assertEquals(1L to 0L, sessions.getSessionCount() to sessions.getLastSessionLength())
        now = 4_000L; sessions.updateActivityTime()
        now = 60_000L; sessions.refreshSession()
        // The first session ran from 1_000 to its last activity at 4_000, so the second refresh
        // reports 3_000 ms.
        assertEquals(2L to 3_000L, sessions.getSessionCount() to sessions.getLastSessionLength())

        val restarted = SessionManager(storage, time)
        assertEquals(2L to 3_000L, restarted.getSessionCount() to restarted.getLastSessionLength())
        now = 65_000L; restarted.updateActivityTime()
        now = 90_000L; restarted.refreshSession()
        // The last activity at 65_000 minus the session start at 60_000 gives 5_000, so the start
        // time was restored from storage too.
        assertEquals(3L to 5_000L, restarted.getSessionCount() to restarted.getLastSessionLength())
    }
}
