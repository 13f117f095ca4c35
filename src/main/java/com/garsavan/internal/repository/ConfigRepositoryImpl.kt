package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.backend.model.AdFormats
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.RequestPolicy
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.ApplovinMediationSettings
import com.garsavan.internal.backend.model.ConfigDeviceInfo
import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyRequest
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Implementation of ConfigRepository that manages SDK initialization and caching.
 *
 * Flow:
 * 1. init() → Call Init API (5 second timeout)
 *    - Success → Apply the response, return it
 *    - Failure → Use cache if valid, otherwise return HOLDOUT
 * 2. refreshCache() → Called in background,
 *    silently updates cache for NEXT session
 */
internal class ConfigRepositoryImpl(
    private val configApiClient: ConfigApiClient,
    private val cacheManager: ConfigCache,
    private val mediationType: GarsavanMediationInfo.GarsavanMediationType,
    private val userId: String,
    private val version: String,
    private val unitySdkVersion: String? = null,
    private val timeZone: java.util.TimeZone,
    private val locale: java.util.Locale,
    private val timeProvider: TimeProvider,
    private val deviceInfoProvider: DeviceInfoProvider,
    /** Connectivity probe; gates API calls so offline inits go straight to the cache path. */
    private val isNetworkAvailable: () -> Boolean = { true },
    /** Generates request ids for the session and for Fetch Strategy calls. */
    private val uniqueIdGenerator: () -> String = { UniqueIdGenerator().invoke() },
    /** Remote debug logging channel, resolved on each use. */
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop }
) : ConfigRepository {

    companion object {
        private const val TAG = "ConfigRepository"
        private const val FAST_REQUEST_TIMEOUT_MS = 5000L
        private const val STRATEGY_FETCH_COOLDOWN_MS = 120_000L
    }

    @Volatile
    private var lastCachedInit: ConfigInitResponse? = null

    // Tracks when the strategy portion of the cache was last attempted, for the 2-min cooldown.
    // Null until the first attempt, which is treated as due.
    @Volatile
    private var lastStrategyFetchTime: Long? = null

    // Starts as HOLDOUT, so anything read before init() resolves treats the user as holdout.
    private var _isHoldout: Boolean = true

    private var _initOutcome: InitOutcome? = null

    /** The Init response parsed during the current init, used by [refreshCache]. */
    @Volatile
    private var successfulInitResponse: ConfigInitResponse? = null

    private var _mediationSettings: MediationSettings? = null

    private var _registeredAdUnits: AdUnitsRegistered? = null
    private var _adFormats: AdFormats? = null

    private val _strategyUpdates = MutableStateFlow(0)
    override val strategyUpdates: StateFlow<Int> = _strategyUpdates

    @Volatile
    private var rescueCacheSignalled: Boolean = false

    @Volatile
    private var _strategy: Strategy? = null

    // Guard against concurrent refreshCache() calls
    private val refreshInProgress = AtomicBoolean(false)

    override val isHoldout: Boolean
        get() = _isHoldout

    override val initOutcome: InitOutcome?
        get() = _initOutcome

    override val mediationSettings: MediationSettings?
        get() = _mediationSettings

    override val registeredAdUnits: AdUnitsRegistered?
        get() = _registeredAdUnits

    override val adFormats: AdFormats?
        get() = _adFormats

    override val strategy: Strategy?
        get() = _strategy

    // Lazy requestId for this session (generated on first access)
    private val sessionRequestId: String by lazy { uniqueIdGenerator() }

    // Once a strategy is seeded, its request id takes over from the lazily generated session id.
    override val requestId: String
        get() = _strategy?.requestId ?: sessionRequestId

    /**
     * Initialize the SDK configuration.
     *
     * Tries the Init API first; on failure falls back to a valid cache, otherwise forces HOLDOUT.
     *
     * @return ConfigInitResult with the response and usage information
     */
    override suspend fun init(): ConfigInitResult {
        GarsavanLogger.info(TAG, "Initializing...")

        var initAttemptSucceeded = false
        val initResponse = withTimeoutOrNull(FAST_REQUEST_TIMEOUT_MS) {
            val response = fetchInitOnce(ConfigApiClient.FAST_POLICY)
            // Runs only if fetchInitOnce returned before the deadline, whatever its value,
            // including null.
            initAttemptSucceeded = true // the API resolved (vs. timeout) — rules out the timeout trigger
            response
        }
        // withTimeoutOrNull also yields null when the call finished but returned null, so the flag
        // separates a real timeout from an offline, failed or errored call. Only a timeout is
        // reported as didTimeout.
        val didTimeout = initResponse == null && !initAttemptSucceeded
        if (didTimeout) {
            GarsavanLogger.warn(TAG, "Init API timed out after ${FAST_REQUEST_TIMEOUT_MS}ms")
        }

        if (initResponse != null) {
            val result = applyInitResponse(initResponse, usedCachedData = false, cacheTimestamp = null, didTimeout = false)
            // Only a TRIAL init warm-starts from the cached strategy.
            val warmStartResolved = if (!initResponse.inHoldout) {
                // The cache is read only for its strategy here. The fresh init response stays
                // authoritative for holdout state and settings.
                seedTrialStrategyFromCache(cacheManager.get())
            } else {
                false
            }
            return ConfigInitResult(
                response = result.response,
                usedCachedData = result.usedCachedData,
                cacheTimestamp = result.cacheTimestamp,
                mediationSettings = result.mediationSettings,
                registeredAdUnits = result.registeredAdUnits,
                isFromCacheAfterException = result.isFromCacheAfterException,
                didTimeout = result.didTimeout,
                warmStartResolved = warmStartResolved,
            )
        }

        GarsavanLogger.warn(TAG, "Init API unavailable, trying cache")
        val cachedData = cacheManager.get()
        if (cachedData != null) {
            GarsavanLogger.info(TAG, "Using cached Init response (timestamp: ${cachedData.timestamp})")
            val result = applyInitResponse(
                initResponse = cachedData.initResponse,
                usedCachedData = true,
                cacheTimestamp = cachedData.timestamp,
                didTimeout = didTimeout
            )
            // seedTrialStrategyFromCache skips HOLDOUT entries itself.
            val warmStartResolved = seedTrialStrategyFromCache(cachedData)
            return ConfigInitResult(
                response = result.response,
                usedCachedData = result.usedCachedData,
                cacheTimestamp = result.cacheTimestamp,
                mediationSettings = result.mediationSettings,
                registeredAdUnits = result.registeredAdUnits,
                isFromCacheAfterException = result.isFromCacheAfterException,
                didTimeout = result.didTimeout,
                warmStartResolved = warmStartResolved,
            )
        }

        GarsavanLogger.warn(TAG, "No valid cache, forcing HOLDOUT")
        remoteDebugLog().error(
            "config_init_forced_holdout",
            "Config Init API failed and no valid cache; forcing HOLDOUT",
            data = mapOf("didTimeout" to didTimeout, "online" to isNetworkAvailable()),
        )
        // Set explicitly because an earlier init() on the same instance may have left TRIAL state
        // behind.
        _isHoldout = true
        _initOutcome = InitOutcome.FORCE_HOLDOUT
        return ConfigInitResult(
            response = InitResponse.Holdout(isFromCacheAfterException = false, cacheTimestamp = null),
            usedCachedData = false,
            cacheTimestamp = null,
            mediationSettings = null,
            registeredAdUnits = null,
            isFromCacheAfterException = false,
            didTimeout = didTimeout
        )
    }

    private fun buildInitRequest() =
        ConfigInitRequest(userId = userId, device = createDeviceInfo(countryCode = deviceInfoProvider.getCountry() ?: ""))

    /**
     * Calls the Init API once with [policy].
     * Skips the call while the device is offline.
     * Surfaces Result failures and exceptions as null.
     */
    private suspend fun fetchInitOnce(policy: RequestPolicy): ConfigInitResponse? =
        guardedApiCall(
            offlineLog = "Device offline, skipping Init API call",
            errorLog = "Init API error",
        ) { configApiClient.fetchInit(buildInitRequest(), policy) }

    /**
     * Shared wrapper for a parameterless config API call: gates on
     * [isNetworkAvailable] (logging [offlineLog] when offline), rethrows
     * cancellation, returns null on a Result failure or any Exception (logging
     * "[errorLog]: <message>").
     */
    private suspend fun <T> guardedApiCall(
        offlineLog: String,
        errorLog: String,
        call: suspend () -> Result<T>,
    ): T? {
        // Offline short-circuits before any request, so an offline init returns null at once and
        // init() takes the cache path without waiting out the 5-second timeout.
        if (!isNetworkAvailable()) {
            GarsavanLogger.info(TAG, offlineLog)
            return null
        }
        try {
            return call().getOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "$errorLog: ${e.message}")
        }
        return null
    }

    private fun buildStrategyRequest(requestId: String, countryCode: String) =
        FetchStrategyRequest(
            userId = userId,
            requestId = requestId,
            device = createDeviceInfo(countryCode)
        )

    /**
     * Applies a valid Init response to repository state and produces [ConfigInitResult].
     *
     * @param initResponse The Init response to apply
     * @param usedCachedData True if init response came from cache
     * @param cacheTimestamp Timestamp of cache (null for fresh responses)
     * @param didTimeout Whether the init request timed out
     * @return The constructed config init result
     */
    private suspend fun applyInitResponse(
        initResponse: ConfigInitResponse,
        usedCachedData: Boolean,
        cacheTimestamp: Long?,
        didTimeout: Boolean,
    ): ConfigInitResult {
        // A cached response is never kept here, so attemptCacheRefresh re-fetches Init after a
        // cache-based start instead of re-saving stale data.
        if (!usedCachedData) {
            successfulInitResponse = initResponse
        }

        _isHoldout = initResponse.inHoldout
        _initOutcome = when {
            usedCachedData -> InitOutcome.CACHE
            else -> InitOutcome.FRESH
        }

        _registeredAdUnits = initResponse.adUnitsRegistered
        _adFormats = initResponse.adFormats
        _mediationSettings = extractMediationSettings(initResponse)

        val response = when {
            initResponse.inHoldout -> InitResponse.Holdout(isFromCacheAfterException = usedCachedData, cacheTimestamp = cacheTimestamp)
            else -> InitResponse.Trial(isFromCacheAfterException = usedCachedData, cacheTimestamp = cacheTimestamp)
        }

        return ConfigInitResult(
            response = response,
            usedCachedData = usedCachedData,
            cacheTimestamp = cacheTimestamp,
            mediationSettings = _mediationSettings,
            registeredAdUnits = _registeredAdUnits,
            didTimeout = didTimeout,
        )
    }

    /** Whether the strategy portion of the cache is due for a background refresh (2-min cooldown). */
    private fun isStrategyRefreshDue(): Boolean {
        // With no earlier attempt the refresh is due. Otherwise, for example, last=1_000 and
        // now=121_000 gives 120_000 ≥ 120_000, so it is due exactly at the boundary.
        val lastFetch = lastStrategyFetchTime ?: return true
        return timeProvider.currentTimeMillis() - lastFetch >= STRATEGY_FETCH_COOLDOWN_MS
    }

    /**
     * Background task: Prepare cache for NEXT session.
     *
     * This does NOT affect current session - only ensures next session has fresh cache.
     * Silently fails on error.
     *
     * Includes a 2-minute time-based gate to prevent rapid consecutive refreshes.
     *
     * Safe to call multiple times - uses atomic guard to prevent concurrent execution.
     */
    override suspend fun refreshCache() {
        // Atomic guard against concurrent refresh calls
        if (!refreshInProgress.compareAndSet(false, true)) {
            GarsavanLogger.debug(TAG, "Cache refresh already in progress, skipping")
            return
        }

        try {
            if (!isStrategyRefreshDue()) {
                GarsavanLogger.debug(TAG, "Cache refresh skipped - within cooldown period")
                return
            }
            // Nested try/finally stamps the time even when attemptCacheRefresh throws or returns
            // early. Failed or offline attempts therefore also wait out the 2-minute cooldown
            // instead of retrying at once.
            try {
                attemptCacheRefresh()
            } finally {
                // Stamp the cooldown attempt regardless of outcome.
                lastStrategyFetchTime = timeProvider.currentTimeMillis()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GarsavanLogger.debug(TAG, "Cache refresh failed (non-blocking): ${e.message}")
        } finally {
            // Always clears the guard, including on cancellation or inside the cooldown path, so a
            // later call is never blocked for good.
            refreshInProgress.set(false)
        }
    }

    /**
     * Fetches a live Init when none is held (and Fetch Strategy unless HOLDOUT) and writes
     * the cache, so the next session is hot.
     */
    private suspend fun attemptCacheRefresh() {
        // Computed before any fetch below, so it reflects how the first init resolved. A cache
        // hit, forced HOLDOUT, or init() not yet run all count as non-fresh.
        val firstInitAttemptFailed = _initOutcome != InitOutcome.FRESH
        // Reuse the current init's response when available; otherwise re-fetch.
        val initResponse = successfulInitResponse ?: run {
            val fetched = fetchInitOnce(ConfigApiClient.BACKGROUND_POLICY) ?: return
            successfulInitResponse = fetched
            fetched
        }

        val isTrial = !_isHoldout
        // Fetch the strategy unless both the current state and the init response are HOLDOUT.
        val strategyResult = if (!isTrial && initResponse.inHoldout) {
            null // HOLDOUT → no live strategy needed
        } else {
            val requestId = uniqueIdGenerator()
            val result = fetchStrategyOnce(requestId)
            // A response without ad units counts as unavailable, so an empty strategy never
            // overwrites a usable cached one.
            if (result != null && result.hasAdUnits()) requestId to result else null
        }

        when {
            strategyResult != null -> {
                cacheManager.save(initResponse, strategyResult.second, strategyResult.first)
                lastCachedInit = initResponse
                // On the TRIAL path, seed the cold strategy so this same session benefits.
                // A HOLDOUT refresh only saves to cache.
                if (isTrial) {
                    // The strategy is seeded only when the session itself is TRIAL. A HOLDOUT
                    // session must not start serving a strategy mid-session even when the response
                    // is TRIAL.
                    seedStrategy(strategyResult.first, strategyResult.second)
                }
            }
            isTrial -> {
                // Proven TRIAL, but the strategy fetch can't be confirmed — don't touch the
                // cache, so the next session can warm-start from the entry already there.
                GarsavanLogger.warn(TAG, "Cache refresh: strategy unavailable, leaving cache for retry")
                return
            }
            // Compared by reference: only the exact object already saved by this instance is
            // skipped. An equal but newly fetched response is saved again.
            initResponse === lastCachedInit -> {
                // HOLDOUT with this init already cached: nothing to write.
                return
            }
            else -> {
                // HOLDOUT with a new init response: cache it without a strategy.
                cacheManager.save(initResponse)
                lastCachedInit = initResponse
            }
        }
        GarsavanLogger.info(TAG, "Cache refresh: cache is fresh for next session")

        // A successful background refresh after a non-fresh first init is reported once.
        if (firstInitAttemptFailed && !rescueCacheSignalled) {
            rescueCacheSignalled = true
            remoteDebugLog().info(
                "config_init_cache_refreshed",
                "Background config cache refresh succeeded after first-init fallback",
            )
        }
    }

    /**
     * The synchronous "warm start": seeds the cold [Strategy] from the init cache before the
     * caller's awaited init() returns.
     *
     * Returns true if a Strategy was seeded. A HOLDOUT entry never seeds even if carrying a
     * strategy.
     */
    private fun seedTrialStrategyFromCache(cached: ConfigCache.CachedData?): Boolean {
        if (cached == null) {
            GarsavanLogger.info(TAG, "Warm start skipped: no cache")
            return false
        }
        if (cached.initResponse.inHoldout) {
            GarsavanLogger.info(TAG, "Warm start skipped: cached init is HOLDOUT")
            return false
        }
        val fetchStrategyResponse = cached.strategyResponse
        if (fetchStrategyResponse == null) {
            GarsavanLogger.info(TAG, "Warm start skipped: cache has no strategy")
            return false
        }
        // Older cache entries may lack a request id. They fall back to the session id so the
        // strategy and requestId stay consistent.
        val requestId = cached.strategyRequestId ?: sessionRequestId
        seedStrategy(requestId, fetchStrategyResponse)
        GarsavanLogger.info(TAG, "Warm start: seeded cached TRIAL strategy (requestId=$requestId)")
        return true
    }

    /** Sets the cold [Strategy] and signals [strategyUpdates]. */
    private fun seedStrategy(requestId: String, response: FetchStrategyResponse) {
        _strategy = Strategy.fromResponse(requestId, response)
        // Incremented rather than set, so each reseed emits a new value even when the strategy
        // content is unchanged.
        _strategyUpdates.update { it + 1 }
    }

    /**
     * Calls the Fetch Strategy API once with [requestId].
     * Skips the call while the device is offline.
     * Surfaces Result failures and exceptions as null.
     */
    private suspend fun fetchStrategyOnce(requestId: String): FetchStrategyResponse? =
        guardedApiCall(
            offlineLog = "Device offline, skipping Fetch Strategy API call",
            errorLog = "Fetch Strategy error",
        ) { configApiClient.fetchStrategy(buildStrategyRequest(requestId, deviceInfoProvider.getCountry() ?: "")) }

    /**
     * Extracts mediation settings from Init response based on mediation type.
     * Returns null if there are no valid mediation settings.
     */
    private fun extractMediationSettings(initResponse: ConfigInitResponse): MediationSettings? {
        return when (mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                // No MAX block in the response means no mediation settings, and callers then get
                // null.
                val applovin = initResponse.applovin ?: return null
                MediationSettings(
                    autoRetryHighCpm = applovin.autoRetryHighCpm,
                    backToBackHighCpm = applovin.backToBackHighCpm,
                    overrideBidFloorKey = applovin.overrideBidFloorKey.takeIf { !it.isNullOrBlank() } ?: ApplovinMediationSettings.DEFAULT_OVERRIDE_BID_FLOOR_KEY,
                )
            }
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                val levelplay = initResponse.levelplay ?: return null
                MediationSettings(
                    autoRetryHighCpm = levelplay.autoRetryHighCpm,
                    backToBackHighCpm = levelplay.backToBackHighCpm,
                )
            }
        }
    }

    private fun createDeviceInfo(countryCode: String) =
        ConfigDeviceInfo(
            timezone = timeZone.id,
            language = locale.toLanguageTag(),
            version = version,
            unityVersion = unitySdkVersion,
            countryCode = countryCode,
            os = "android"
        )
}
