package com.garsavan.internal.service

import com.garsavan.internal.backend.model.EnvironmentAttributes

/** Source of the environment attributes that every event carries, and of the session counters in them. */
internal interface AttributesProvider {
    suspend fun get(): EnvironmentAttributes
    /**
     * Starts a new session, so the counters in the next get change.
     */
    suspend fun refreshSession()
    suspend fun updateActivityTime()
}
