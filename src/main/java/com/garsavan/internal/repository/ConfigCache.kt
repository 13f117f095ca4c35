package com.garsavan.internal.repository

import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The last good config answers for one user, kept in [storage] so a later session can start from
 * them when the backend is unreachable. An entry is valid for [MAX_AGE_MS] after it was saved.
 */
internal class ConfigCache(
    private val storage: LocalStorage,
    private val timeProvider: TimeProvider,
    internalUserId: String,
) {
    /**
     * Saved as JSON, so the field names are the stored format. A required field that an older
     * entry lacks makes it unreadable, and get returns null until the next save.
     */
    @Serializable
    data class CachedData(
        val initResponse: ConfigInitResponse,
        val strategyResponse: FetchStrategyResponse?,
        val strategyRequestId: String?,
        val timestamp: Long,
    )

    /**
     * One entry per user id, so a user switch never reads another user's config.
     */
    private val key = "config_cache_$internalUserId"

    /** The saved entry, or null when there is none, it cannot be read, or it has expired. */
    suspend fun get(): CachedData? {
        val stored = storage.get(key, "").ifEmpty { return null }
        val data = try {
            json.decodeFromString(CachedData.serializer(), stored)
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Unreadable config cache ignored: ${e.message}")
            return null
        }
        val age = timeProvider.currentTimeMillis() - data.timestamp
        // A negative age, when the clock moved back since the save, also counts as expired. 24 ×
        // 60 × 60 × 1000 = 86,400,000 ms.
        return data.takeIf { age in 0..MAX_AGE_MS }
    }

    suspend fun save(
        initResponse: ConfigInitResponse,
        strategyResponse: FetchStrategyResponse? = null,
        strategyRequestId: String? = null,
    ) {
        val data = CachedData(initResponse, strategyResponse, strategyRequestId, timeProvider.currentTimeMillis())
        storage.put(key, json.encodeToString(CachedData.serializer(), data))
    }

    private companion object {
        const val TAG = "ConfigCache"
        const val MAX_AGE_MS = 24 * 60 * 60 * 1000L
        /**
         * Unknown keys are skipped, so entries with extra fields still decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
