package com.garsavan.internal.repository

import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.initialization.InitResponse

/** What [ConfigRepository.init] resolved, and from where. */
internal data class ConfigInitResult(
    val response: InitResponse,
    val usedCachedData: Boolean,
    val cacheTimestamp: Long?,
    val mediationSettings: MediationSettings?,
    val registeredAdUnits: AdUnitsRegistered?,
    val isFromCacheAfterException: Boolean = false,
    val didTimeout: Boolean,
    /** True when a cached TRIAL strategy was seeded before init returned. */
    val warmStartResolved: Boolean = false,
)
