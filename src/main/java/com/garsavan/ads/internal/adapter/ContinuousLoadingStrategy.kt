package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Continuous loading strategy that automatically loads ads and tries to keep
 * one ready to show.
 *
 * Loading is split into two independent loops:
 * - one loop only loads the fallback ad,
 * - the other loop only loads high CPM ads from the waterfall.
 *
 * Publisher code interacts through [hasLoadedAd], [getLoadedAd], and
 * [awaitLoadedAd].
 */
internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor
) : LoadingStrategy {

    companion object {
        private const val TAG = "ContinuousLoadingStrategy"

        /**
         * Pick the fallback ad unit from a strategy response.
         * - With no ad units, the publisher's ad unit id (if any) becomes the fallback.
         * - Otherwise the first sorted item with `isFallback = true` wins.
         * - When none is flagged, the first sorted item wins.
         */
        fun electFallback(
            adUnits: List<AdUnit>,
            publisherAdUnitId: String?
        ): AdUnit? {
            if (adUnits.isEmpty()) {
                // With no ad units and no publisher id the result is null, and the fallback loop
                // stays idle.
                return publisherAdUnitId?.let { AdUnit(adUnitId = it, isFallback = true) }
            }
            // Sorting by ascending bidFloor means the lowest-priced flagged unit, or else the
            // cheapest unit overall, becomes the fallback.
            val sorted = adUnits.sortedBy { it.bidFloor }
            return sorted.firstOrNull { it.isFallback } ?: sorted.first()
        }

        /**
         * Split the strategy's ad units into the fallback and the rest.
         * The fallback is the only ad unit loaded by the fallback loop;
         * the rest feed the high CPM waterfall.
         *
         * Uses [electFallback] internally.
         */
        fun partitionAdUnits(
            adUnits: List<AdUnit>,
            publisherAdUnitId: String?
        ): AdUnitPartition {
            val fallback = electFallback(adUnits, publisherAdUnitId)
            // Excludes the elected fallback by equality, so duplicates equal to it are dropped as
            // well; the rest are ordered from highest bidFloor down. For bid floors 1, 5 and 3
            // with 1 as fallback, highCpm is 5 then 3.
            val others = adUnits.filter { it != fallback }.sortedByDescending { it.bidFloor }
            return AdUnitPartition(
                fallback = fallback?.copy(isFallback = true),
                highCpm = others
            )
        }

        data class AdUnitPartition(
            val fallback: AdUnit?,
            val highCpm: List<AdUnit>
        )
    }

    private val cooldownTracker = CooldownTracker()
    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()
    private val adLoadedSignals = ConcurrentHashMap<GarsavanAdFormatType, MutableSharedFlow<Unit>>()
    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()

    // Bumped whenever the set of known publisher ad unit IDs grows. Loops wake
    // when this OR configRepository.strategyUpdates changes.
    private val publisherIdUpdates = MutableStateFlow(0)

    /**
     * Wakes the per-format loaders whenever the strategy or the publisher ad
     * unit id set changes.
     */
    internal val wakeupUpdates: Flow<Int> = combine(
        configRepository.strategyUpdates,
        publisherIdUpdates
    ) { a, b -> a + b }

    private class FormatState(
        val adLoadIdRef: AtomicReference<String>,
        val fallbackJob: Job,
        val highCpmJob: Job
    ) {
        @Volatile
        var loadedFallbackAd: FullscreenAd? = null

        @Volatile
        var loadedHighCpmAd: FullscreenAd? = null

        val fallbackShowContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)
        val highCpmShowContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)
    }

    override fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        trackCooldownSkip: (adUnitId: String, format: String, requestId: String, overrideBidFloor: Double?) -> Unit
    ) {
        // A blank id counts as no id, so it can never become a fallback ad unit.
        val normalizedPublisherId = publisherAdUnitId?.takeIf { it.isNotBlank() }
        var publisherIdAdded = false
        // Holding the lock makes the containsKey check and the put one step, so two concurrent
        // calls for the same format cannot both launch loops.
        synchronized(formatStates) {
            // publisherIdAdded is true only the first time a non-blank id is set for this format;
            // replacing an existing id does not wake the loops.
            if (publisherAdUnitIds[adFormatType] == null && normalizedPublisherId != null) {
                publisherIdAdded = true
            }
            if (normalizedPublisherId != null) {
                publisherAdUnitIds[adFormatType] = normalizedPublisherId
            }

            if (formatStates.containsKey(adFormatType)) {
                GarsavanLogger.info(TAG, "Loading already started for $adFormatType, skipping")
            } else {
                GarsavanLogger.info(TAG, "Starting continuous loading for $adFormatType")

                val signal = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 0)
                adLoadedSignals[adFormatType] = signal

                // The signal replays its latest value, so an awaitLoadedAd that subscribes after a
                // load still gets a value and rechecks getLoadedAd.
                val onAdLoaded = { signal.tryEmit(Unit); Unit }
                val adLoadIdRef = AtomicReference(adInstanceManager.newAdLoadId())
                // Both jobs are created lazily and started only after FormatState is stored, so a
                // loop never runs while formatStates has no entry for this format.
                val fallbackJob = scope.launch(start = CoroutineStart.LAZY) {
                    runFallbackLoop(adFormatType, adLoadIdRef, trackAdSequentialCall, onAdLoaded)
                }
                val highCpmJob = scope.launch(start = CoroutineStart.LAZY) {
                    runHighCpmLoop(
                        adFormatType,
                        adLoadIdRef,
                        trackAdSequentialCall,
                        trackCooldownSkip,
                        onAdLoaded
                    )
                }
                formatStates[adFormatType] = FormatState(adLoadIdRef, fallbackJob, highCpmJob)
                fallbackJob.start()
                highCpmJob.start()
            }
        }
        // Wake idle loops the first time a publisher id becomes known for this format.
        if (publisherIdAdded) {
            // Done outside the lock so collectors of wakeupUpdates are not resumed while
            // formatStates is locked.
            publisherIdUpdates.update { it + 1 }
        }
    }

    override fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean {
        val state = formatStates[adFormatType] ?: return false
        return state.loadedHighCpmAd?.isReady == true ||
            state.loadedFallbackAd?.isReady == true
    }

    override fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        val state = formatStates[adFormatType] ?: return null
        // A ready high CPM ad always takes priority over the fallback.
        state.loadedHighCpmAd
            ?.takeIf { it.isReady }
            ?.let { return it }
        return state.loadedFallbackAd?.takeIf { it.isReady }
    }

    override suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd {
        getLoadedAd(adFormatType)?.let { return it }
        // Throws if stopLoading has removed the signal or startLoading was never called.
        val signal = adLoadedSignals[adFormatType]
            ?: throw IllegalStateException("Loading not started for $adFormatType")
        // Each signal triggers a new lookup; a signal whose ad is no longer ready gives null,
        // which is filtered out so the caller keeps waiting.
        return signal
            .map { getLoadedAd(adFormatType) }
            .filterNotNull()
            .first()
    }

    override fun onAdShown(adFormatType: GarsavanAdFormatType) {
        val state = formatStates[adFormatType] ?: return
        // A fresh load id is set before the loops are woken, so the next load cycle in both loops
        // reads the new id rather than the one used for the shown ad.
        state.adLoadIdRef.set(adInstanceManager.newAdLoadId())
        GarsavanLogger.info(TAG, "Ad shown for $adFormatType, signaling both loops")
        // getAndSet(null) hands each continuation out exactly once, so a second onAdShown call
        // cannot resume the same continuation twice.
        state.fallbackShowContinuation.getAndSet(null)?.resume(Unit)
        state.highCpmShowContinuation.getAndSet(null)?.resume(Unit)
    }

    override fun stopLoading(adFormatType: GarsavanAdFormatType) {
        val state = formatStates.remove(adFormatType) ?: return
        GarsavanLogger.info(TAG, "Stopping loading for $adFormatType")
        state.fallbackJob.cancel()
        state.highCpmJob.cancel()
        adLoadedSignals.remove(adFormatType)
    }

    override fun stopAll() {
        GarsavanLogger.info(TAG, "Stopping all loading")
        // Copies the keys first, because stopLoading removes entries while the loop is running.
        formatStates.keys.toList().forEach { stopLoading(it) }
    }

    /**
     * Idle/backoff for a continuous loop, shared between the fallback and high CPM loops.
     * Logs the idle reason once on entry (subsequent iterations stay silent), waits a
     * backoff delay cut short by a strategy/publisher-id update, and resets the backoff
     * when the loop leaves idle.
     */
    private inner class IdleBackoff(
        private val backoff: BackoffManager
    ) {
        private var isIdle = false

        /**
         * Logs [logMessage] on first entry into idle, then waits the next backoff delay.
         * Returns when the delay elapses or when an update fires with a wakeup count greater
         * than [observedWakeupCount] — in both cases the caller loops and retries immediately.
         */
        suspend fun idle(logMessage: String, observedWakeupCount: Int) {
            // isIdle is plain state; each loop owns its own IdleBackoff and only touches it from
            // its own coroutine.
            if (!isIdle) {
                GarsavanLogger.info(TAG, logMessage)
                isIdle = true
            }
            // On timeout withTimeoutOrNull returns null and the caller loops; nextBackoffMillis is
            // read once per idle call, so the wait follows the backoff sequence.
            withTimeoutOrNull(backoff.nextBackoffMillis) {
                wakeupUpdates.first { it > observedWakeupCount }
            }
        }

        /** Exits idle state and resets backoff. Caller's next waterfall attempt proceeds normally. */
        fun exitIdle() {
            if (isIdle) {
                backoff.reset()
                isIdle = false
            }
        }
    }

    /**
     * Loops loading the fallback ad and waiting for it to be shown/invalidated,
     * ignoring the waterfall and cooldowns entirely.
     */
    private suspend fun runFallbackLoop(
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        onAdLoaded: () -> Unit
    ) {
        val backoff = BackoffManager()
        val idleBackoff = IdleBackoff(backoff)
        while (scope.isActive) {
            try {
                // Wait for connectivity without burning backoff attempts
                connectivityMonitor.awaitConnected()

                val adLoadId = adLoadIdRef.get()
                // Read before the strategy, so an update that arrives between this read and the
                // idle wait still counts as newer and cuts the wait short.
                val observedWakeupCount =
                    configRepository.strategyUpdates.value + publisherIdUpdates.value
                val strategy = configRepository.strategy
                val adUnits = strategy?.configFor(adFormatType)?.adUnits ?: emptyList()
                val requestId = strategy?.requestId ?: ""
                val partition =
                    partitionAdUnits(adUnits, publisherAdUnitIds[adFormatType])

                val fallbackAdUnit = partition.fallback
                if (fallbackAdUnit == null) {
                    idleBackoff.idle(
                        "No fallback ad unit for $adFormatType (no strategy ad units, no publisher id), waiting",
                        observedWakeupCount
                    )
                    continue
                }
                idleBackoff.exitIdle()

                val loaded = loadAdUnit(
                    fallbackAdUnit,
                    adFormatType,
                    adLoadId,
                    requestId,
                    trackAdSequentialCall
                )
                if (loaded != null) {
                    // If stopLoading removed the state during the load, the loop exits instead of
                    // storing an ad that nothing can read.
                    val state = formatStates[adFormatType] ?: break
                    state.loadedFallbackAd = loaded.ad
                    backoff.reset()
                    onAdLoaded()
                    GarsavanLogger.info(TAG, "Fallback ad loaded for $adFormatType, waiting for show")
                    awaitAdShownOrInvalidated(loaded, state.fallbackShowContinuation)
                    // Cleared after the wait, so hasLoadedAd stops reporting an ad that was shown
                    // or invalidated.
                    state.loadedFallbackAd = null
                    GarsavanLogger.info(TAG, "Fallback ad shown or invalidated for $adFormatType, restarting cycle")
                } else {
                    val delayMs = backoff.nextBackoffMillis
                    GarsavanLogger.info(TAG, "Fallback load failed for $adFormatType, backing off ${delayMs}ms")
                    // A zero delay skips delay() and retries straight away.
                    if (delayMs > 0) delay(delayMs)
                }
            } catch (e: CancellationException) {
                // Rethrown so the generic handler below does not swallow cancellation from
                // stopLoading.
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error in fallback loop for $adFormatType: ${e.message}", e)
                delay(backoff.nextBackoffMillis)
            }
        }
    }

    /**
     * Loops loading high CPM ads from the waterfall and waiting for each to be shown/invalidated.
     */
    private suspend fun runHighCpmLoop(
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        trackCooldownSkip: (String, String, String, Double?) -> Unit,
        onAdLoaded: () -> Unit
    ) {
        val backoff = BackoffManager()
        val idleBackoff = IdleBackoff(backoff)
        while (scope.isActive) {
            try {
                // Wait for connectivity without burning backoff attempts
                connectivityMonitor.awaitConnected()

                val adLoadId = adLoadIdRef.get()
                val observedWakeupCount =
                    configRepository.strategyUpdates.value + publisherIdUpdates.value
                val strategy = configRepository.strategy
                val config = strategy?.configFor(adFormatType)
                val adUnits = config?.adUnits ?: emptyList()
                val requestId = strategy?.requestId ?: ""
                val partition =
                    partitionAdUnits(adUnits, publisherAdUnitIds[adFormatType])
                val highCpmAdUnits = partition.highCpm
                // A format with no config uses 20 seconds.
                val cooldownSeconds = config?.cooldownSeconds ?: 20

                if (highCpmAdUnits.isEmpty()) {
                    idleBackoff.idle(
                        "No high CPM ad units for $adFormatType, waiting",
                        observedWakeupCount
                    )
                    continue
                }
                idleBackoff.exitIdle()

                val loaded = runWaterfall(
                    highCpmAdUnits,
                    cooldownSeconds,
                    adFormatType,
                    adLoadId,
                    requestId,
                    trackAdSequentialCall,
                    trackCooldownSkip
                )
                if (loaded != null) {
                    // Bail if stopLoading ran while the waterfall was running —
                    // we don't want to store an ad into a state that's been torn down.
                    val state = formatStates[adFormatType] ?: break
                    state.loadedHighCpmAd = loaded.ad
                    backoff.reset()
                    // A successful high CPM load clears this format's cooldown, so the next pass
                    // may try cooldown-group units again.
                    cooldownTracker.reset(adFormatType)
                    onAdLoaded()
                    val ad = loaded.ad
                    val cpmInfo = ad.overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=${ad.bidFloor}"
                    GarsavanLogger.info(TAG, "High CPM ad loaded for $adFormatType: ${ad.adUnitId} ($cpmInfo), waiting for show")
                    awaitAdShownOrInvalidated(loaded, state.highCpmShowContinuation)
                    state.loadedHighCpmAd = null
                    GarsavanLogger.info(TAG, "High CPM ad shown or invalidated for $adFormatType, restarting cycle")
                } else {
                    val delayMs = backoff.nextBackoffMillis
                    GarsavanLogger.info(TAG, "Waterfall exhausted for $adFormatType, backing off ${delayMs}ms")
                    if (delayMs > 0) delay(delayMs)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error in high CPM loop for $adFormatType: ${e.message}", e)
                delay(backoff.nextBackoffMillis)
            }
        }
    }

    /**
     * Runs one waterfall pass over [adUnits], returning the first successfully loaded ad
     * or `null` if every unit failed or fell on cooldown.
     */
    private suspend fun runWaterfall(
        adUnits: List<AdUnit>,
        cooldownSeconds: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        trackCooldownSkip: (String, String, String, Double?) -> Unit
    ): LoadedAd? {
        for ((index, adUnit) in adUnits.withIndex()) {
            val priceInfo = adUnit.overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=${adUnit.bidFloor}"
            GarsavanLogger.info(TAG, "Waterfall step ${index + 1}/${adUnits.size} for $adFormatType: ${adUnit.adUnitId} ($priceInfo)")

            // Only units in the cooldown group are skipped; other units are tried even while the
            // cooldown is running.
            if (adUnit.inCooldownGroup && cooldownTracker.isInCooldown(adFormatType, cooldownSeconds)) {
                GarsavanLogger.info(TAG, "Skipping ${adUnit.adUnitId} due to cooldown")
                trackCooldownSkip(adUnit.adUnitId, adFormatType.name, requestId, adUnit.overrideBidFloor)
                continue
            }

            // Recorded before the load, so a failed attempt also starts the cooldown for later
            // units in the group.
            if (adUnit.inCooldownGroup) {
                cooldownTracker.recordCooldownAttempt(adFormatType)
            }

            val loaded = loadAdUnit(adUnit, adFormatType, adLoadId, requestId, trackAdSequentialCall)
            if (loaded != null) return loaded
        }
        return null
    }

    private suspend fun loadAdUnit(
        adUnit: AdUnit,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit
    ): LoadedAd? {
        val adInstances = adInstanceManager.createOrGetAdInstance(
            adUnits = listOf(adUnit),
            adFormatType = adFormatType,
            placementFormat = adFormatType,
            loadingStrategy = "continuous"
        ) ?: return null

        val ad = adInstances.first()
        // Capture before [startLoadingAd] so we don't miss an invalidation triggered by the ad
        // being considered stale or unloaded during the load itself.
        val invalidationBaseline = ad.invalidationCount.value

        // If the ad is already loaded and ready, return it immediately
        if (ad.isReady) {
            return LoadedAd(ad, invalidationBaseline)
        }

        ad.updateBidFloor(adUnit.bidFloor, adUnit.overrideBidFloor)
        val result = adInstanceManager.startLoadingAd(
            adFormatType = adFormatType,
            placementFormatType = adFormatType,
            ad = ad,
            isHoldout = false,
            adLoadId = adLoadId,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall
        ) ?: return null

        return LoadedAd(result, invalidationBaseline)
    }

    internal data class LoadedAd(val ad: FullscreenAd, val invalidationBaseline: Int)

    /**
     * Suspends until [onAdShown] resumes [continuationSlot], or the ad's invalidation
     * count rises above the baseline captured in [loadedAd].
     */
    private suspend fun awaitAdShownOrInvalidated(
        loadedAd: LoadedAd,
        continuationSlot: AtomicReference<CancellableContinuation<Unit>?>
    ) = coroutineScope {
        /**
         * Started undispatched, so the continuation is in the slot as soon as this wait begins,
         * not once the child is first dispatched: an onAdShown call in between is not lost.
         */
        val shown = launch(start = CoroutineStart.UNDISPATCHED) {
            suspendCancellableCoroutine<Unit> { continuation ->
                continuationSlot.set(continuation)
                // Clears the slot only if it still holds this continuation, so a newer wait stored
                // by a later cycle is never wiped by an older one being cancelled.
                continuation.invokeOnCancellation { continuationSlot.compareAndSet(continuation, null) }
            }
        }
        val invalidated = launch {
            // Compares against the count captured before the load started, so an invalidation
            // raised during the load itself also ends the wait at once.
            loadedAd.ad.invalidationCount.first { it > loadedAd.invalidationBaseline }
        }
        select<Unit> {
            shown.onJoin {}
            invalidated.onJoin {}
        }
        shown.cancel()
        invalidated.cancel()
    }

}
