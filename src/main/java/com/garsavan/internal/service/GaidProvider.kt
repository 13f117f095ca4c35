package com.garsavan.internal.service

import android.content.Context
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the Google advertising id. The lookup blocks, so it runs on the IO dispatcher; without
 * Google Play services (or on any other failure) there is no id and the result is null.
 */
internal class DefaultGaidProvider(context: Context) {
    /**
     * Only the application context is kept, so the provider never holds an Activity alive.
     */
    private val appContext = context.applicationContext

    suspend fun getGaid(): String? = withContext(DispatcherProvider().io) {
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(appContext).id
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Advertising id unavailable: ${e.message}")
            null
        }
    }

    private companion object {
        const val TAG = "GaidProvider"
    }
}

/** Fetches the advertising id once in [scope] and hands out the value without waiting. */
internal class CachedGaidProvider(provider: DefaultGaidProvider, scope: CoroutineScope) {
    /**
     * Written by the prefetch coroutine and read from any thread, so the value must be visible
     * without a lock.
     */
    @Volatile
    private var cached: String? = null

    init {
        // Runs once, at construction. Readers never wait, so they may see null for a while.
        scope.launch { cached = provider.getGaid() }
    }

    /** Null until the prefetch has finished, or when there is no id. */
    fun getCached(): String? = cached
}
