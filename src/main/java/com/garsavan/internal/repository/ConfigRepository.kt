package com.garsavan.internal.repository

import com.garsavan.ads.internal.backend.model.AdFormats
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import kotlinx.coroutines.flow.StateFlow

/** The backend config for this session: the user group, mediation settings and the TRIAL strategy. */
internal interface ConfigRepository {
    val isHoldout: Boolean
    val initOutcome: InitOutcome?
    val strategy: Strategy?
    val requestId: String
    val mediationSettings: MediationSettings?
    val registeredAdUnits: AdUnitsRegistered?
    /** The fullscreen formats' display rules from the init response; null when it sent none. */
    val adFormats: AdFormats?

    /** Bumped each time a strategy is seeded. */
    val strategyUpdates: StateFlow<Int>

    /**
     * Resolves this session's config. The result says whether it came from the cache, from the
     * cache after an exception, or after a timeout.
     */
    suspend fun init(): ConfigInitResult

    suspend fun refreshCache()
}
