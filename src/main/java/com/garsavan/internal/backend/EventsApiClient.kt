package com.garsavan.internal.backend

import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.EventsRequest
import com.garsavan.internal.backend.model.EventsRequestSerializer
import com.garsavan.internal.backend.model.withCappedStrings
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal class EventsApiClient(
    private val scope: CoroutineScope,
    private val apiKey: String,
    ingestHosts: List<IngestHost>,
    private val timeProvider: TimeProvider,
    applicationLifecycleObserver: ApplicationLifecycleObserver,
    engine: HttpClientEngine = OkHttp.create(),
    private val localStorage: LocalStorage? = null,
    private val connectivityMonitor: ConnectivityMonitor? = null,
    appId: String,
    sdkVersion: String,
    userId: String,
    // Resolved each time a diagnostic is reported.
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
) : BaseApiClient(
    engine = engine,
    timeoutConfig = TimeoutConfig(
        requestTimeoutMillis = 10000L,
        connectTimeoutMillis = 10000L,
        socketTimeoutMillis = 20000L
    ),
    false
) {

    // One events URL per ingest host, tagged with the host's route id.
    private val hostSelector = IngestHostSelector(ingestHosts)
    // Every host passed in gets a URL. getValue on a host the selector returns fails if that host
    // was not in this list.
    private val urls: Map<IngestHost, String> = ingestHosts.associateWith { host ->
        buildIngestUrl(host.origin, appId, sdkVersion, userId) + "&route=${host.id}"
    }

    companion object {
        private const val TAG = "EventsApiClient"

        private const val EVENT_QUEUE_SIZE_THRESHOLD = 10
        private const val EVENT_QUEUE_MAX_SIZE = 10000
        private const val MAX_BACKOFF_MS = 300_000L // 5 minutes max backoff
        private const val DISPATCH_TIME_THRESHOLD_MS = 10_000L // 10 seconds before dispatching queued events

        private const val PLATFORM = "android"

        const val PERSISTENCE_KEY = "event_queue"
        private const val PERSIST_DEBOUNCE_MS = 1000L

        /** Upper bound on the characters of a server response body written to the logs. */
        private const val MAX_LOGGED_BODY_CHARS = 200
        /**
         * A 500-character body is logged as its first 200 characters followed by "… (500 chars)".
         */
        private fun String.truncateForLog(): String =
            if (length > MAX_LOGGED_BODY_CHARS) "${take(MAX_LOGGED_BODY_CHARS)}… ($length chars)" else this

        /**
         * Build the events ingest URL for a host origin, with the trimmed, URL-encoded [appId],
         * [sdkVersion] and [userId] and the platform as query parameters.
         */
        internal fun buildIngestUrl(baseEndpoint: String, appId: String, sdkVersion: String, userId: String): String =
            "$baseEndpoint/ingest/v1/events" +
                    "?appId=${queryParam(appId)}&sdkVersion=${queryParam(sdkVersion)}&userId=${queryParam(userId)}&platform=$PLATFORM"

        /** Trim then URL-encode a caller string for embedding as a query param. */
        private fun queryParam(s: String): String =
            URLEncoder.encode(s.trim(), "UTF-8").replace("+", "%20")

        /** Json used to persist queued events to LocalStorage and restore them. */
        internal val persistenceJson = Json {
            ignoreUnknownKeys = true
            // Stored queues depend on this discriminator name. Changing it makes existing
            // persisted events fail to decode. Unknown keys are ignored, so stored events with
            // extra fields still load.
            classDiscriminator = "_type"
        }
    }

    @Volatile private var failCount = 0
    @Volatile private var lastPersistTime: Long = 0L
    private var pendingPersistJob: Job? = null
    // The single pending scheduled flush.
    @Volatile private var scheduledFlush: Job? = null
    // Reads the stored queue back (its flush runs apart); persisting waits for it, so no write replaces
    // events not yet read.
    @Volatile private var restoreJob: Job? = null

    // Source of jitter for the retry backoff.
    private val random = Random.Default

    // The delay doubles per failure and is capped, then jittered to between half and all of the
    // capped value. For failCount 3 that is 8000 ms, giving 4000 to 8000 ms. For failCount 9,
    // 512000 ms is capped to 300000 ms, giving 150000 to 300000 ms.
    private fun getFailTimeOffset(): Long {
        if (failCount == 0) return 0
        val backoff = (2.0.pow(failCount) * 1000).toLong()
        val cappedBackoff = minOf(backoff, MAX_BACKOFF_MS)
        return (cappedBackoff * (0.5 + random.nextDouble() * 0.5)).toLong()
    }

    // Keyed by eventId, so queuing an event with an id already present replaces the earlier entry.
    // Once the queue is full, the eldest entry is evicted.
    private val eventQueue: LinkedHashMap<String, BaseEvent> = object : LinkedHashMap<String, BaseEvent>(
        EVENT_QUEUE_MAX_SIZE,
        0.75f,
        true
    ) {
        // Called after each insert. When an insert brings the size to EVENT_QUEUE_MAX_SIZE, one
        // entry is removed, so afterwards the queue holds at most EVENT_QUEUE_MAX_SIZE - 1
        // entries. With access order set, the eldest entry is the least recently read or written,
        // not the first one inserted.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BaseEvent>?): Boolean {
            val shouldRemoveEldest = size >= EVENT_QUEUE_MAX_SIZE
            if (shouldRemoveEldest) {
                GarsavanLogger.warn(
                    TAG,
                    "Event queue size reached: $size/$EVENT_QUEUE_MAX_SIZE - oldest event will be removed",
                )
                remoteDebugLog().error(
                    "events_queue_evicted",
                    "Event queue full; oldest event evicted",
                    data = mapOf("size" to size, "max" to EVENT_QUEUE_MAX_SIZE)
                )
            }
            return shouldRemoveEldest
        }
    }
    private val queueMutex = Mutex()
    private val sendMutex = Mutex()

    init {
        // On pause, persist the queue right away and send it while online
        applicationLifecycleObserver.addOnPauseListener {
            scope.launch {
                // A deferred debounced write is dropped because the immediate persist below covers
                // it.
                pendingPersistJob?.cancel()
                pendingPersistJob = null
                persistQueue()
                if (connectivityMonitor == null || connectivityMonitor.isOnline()) {
                    flushEvents()
                } else {
                    GarsavanLogger.info(TAG, "App paused, offline — events persisted to disk")
                }
            }
        }
        // Restore persisted events in the background and send them
        localStorage?.let { storage ->
            restoreJob = scope.launch {
                try {
                    val persistedJson = storage.get(PERSISTENCE_KEY, "")
                    if (persistedJson.isNotEmpty()) {
                        val persistedEvents =
                            persistenceJson.decodeFromString(ListSerializer(BaseEvent.serializer()), persistedJson)

                        queueMutex.withLock {
                            persistedEvents.forEach {
                                // Restored entries go through withCappedStrings before queuing. An
                                // id already queued is replaced by the restored copy.
                                eventQueue[it.eventId] = it.withCappedStrings(persistenceJson)
                            }
                        }

                        GarsavanLogger.info(TAG, "Restored ${persistedEvents.size} persisted events")

                        // Limited to the restored count, so restoring sends about that many events
                        // and leaves newer events to the normal schedule.
                        scope.launch { flushEvents(persistedEvents.size) }
                    }
                } catch (e: Exception) {
                    GarsavanLogger.warn(TAG, "Failed to restore persisted events: ${e.message}")
                    remoteDebugLog().error("events_restore_failed", "Failed to restore persisted events", e)
                }
            }
        }
        // Resuming sends whatever is queued and waits for any send already running.
        applicationLifecycleObserver.addOnResumeListener { scope.launch { flushEvents() } }

        // When network becomes available, immediately flush pending events
        connectivityMonitor?.addOnConnectedListener {
            GarsavanLogger.info(TAG, "Network reconnected, triggering event send")
            // With failCount at zero, the flush and any later scheduling use the short dispatch
            // delay instead of the backoff.
            failCount = 0 // Reset fail count on reconnection - network is clearly back
            // Does not wait for a running send, since that send already drains the queue.
            scope.launch { flushEvents(null, false) }
        }
    }

    internal suspend fun flushEvents(maxEvents: Int? = null, waitForSendInProgress: Boolean = true) {
        val maxEventsLog = if (maxEvents == null) "" else " (max $maxEvents)"
        GarsavanLogger.info(TAG, "Flushing events$maxEventsLog")
        var index = 0
        // index counts events in steps of one batch. With maxEvents 25, at most three batches are
        // sent, even if more events arrive meanwhile. A batch that was skipped or failed ends the
        // loop, so it cannot spin.
        while (queueMutex.withLock { eventQueue.isNotEmpty() } && (maxEvents == null || index < maxEvents)) {
            val sendResultMaybe = sendEvents(waitForSendInProgress)
            if (sendResultMaybe.isFailure) {
                break
            }
            val sent = sendResultMaybe.getOrThrow()

            if (!sent) {
                break
            }
            index += EVENT_QUEUE_SIZE_THRESHOLD
        }
    }

    // Runs in the client's scope, so the queue and timers are touched from that context whatever
    // the caller's dispatcher is. An event that cannot be serialized returns a failure and is
    // never queued, so it cannot block every later batch.
    suspend fun queueEvent(event: BaseEvent): Result<Boolean> = withContext(scope.coroutineContext) {
        GarsavanLogger.debug(TAG, "Queuing event: $event")
        // Events that cannot be serialized are rejected instead of being queued.
        rejectionOf(event)?.let { return@withContext Result.failure(it) }
        val queueSize = queueMutex.withLock {
            eventQueue[event.eventId] = event
            eventQueue.size
        }
        debouncePersistQueue()
        // Send as soon as the threshold is reached, unless a previous send failed.
        if (queueSize >= EVENT_QUEUE_SIZE_THRESHOLD && failCount == 0) {
            sendEvents()
        } else if (scheduledFlush?.isActive != true) {
            scheduleFlush()
        }
        Result.success(true)
    }

    /**
     * The reason [event] cannot be serialized into an events request body, or `null` when it can.
     * Probed with the [EventsRequest] serializer that [sendEvents] encodes with.
     */
    private fun rejectionOf(event: BaseEvent): Exception? = try {
        // Uses the same json instance and request serializer as the real send, so a passing probe
        // means the event can also be encoded into a batch.
        json.encodeToString(EventsRequestSerializer, EventsRequest(listOf(event)))
        null
    } catch (e: SerializationException) {
        GarsavanLogger.warn(TAG, "Dropping ${event.eventType} event that cannot be serialized: ${e.message}")
        remoteDebugLog().error(
            "events_event_rejected",
            "Event cannot be serialized, dropped when queued",
            e,
            mapOf("eventType" to event.eventType)
        )
        e
    }

    private suspend fun sendEvents(waitForSendInProgress: Boolean = false): Result<Boolean> {
        // If offline, don't attempt to send - events will stay queued for when connectivity returns
        if (connectivityMonitor != null && !connectivityMonitor.isOnline()) {
            GarsavanLogger.debug(TAG, "Offline, skipping send. Events remain queued.")
            return Result.failure(Exception("Offline"))
        }
        // Callers that pass false, the scheduled flush and the reconnect flush, give up when a
        // send is running instead of queuing behind it. Explicit flushes wait their turn.
        if (!waitForSendInProgress) {
            if (!sendMutex.tryLock()) {
                GarsavanLogger.debug(TAG, "Send already in progress, skipping this send operation.")
                return Result.success(false)
            }
        } else {
            sendMutex.lock()
        }
        // Every path after the lock is taken unlocks in finally. The early returns above never
        // hold the lock.
        try {
            // With access order, values are ordered from least to most recently accessed, so this
            // takes the ten oldest entries.
            val takenEvents = queueMutex.withLock { eventQueue.values.take(EVENT_QUEUE_SIZE_THRESHOLD) }
            if (takenEvents.isEmpty()) {
                GarsavanLogger.debug(TAG, "No events to send.")
                failCount = 0
                return Result.success(true)
            }
            val request = EventsRequest(takenEvents)
            val firstHost = hostSelector.current
            var callHost = firstHost
            while (true) {
                try {
                    val response = client.post(urls.getValue(callHost)) {
                        contentType(contentType)
                        header("X-API-KEY", apiKey)
                        setBody(request)
                    }
                    return handleResponse(response, callHost, takenEvents)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    val stall = RetryClassifier.isStall(e)
                    val newHost = if (stall) hostSelector.onStalled() else hostSelector.onUnreachable()
                    // Only a stall retries right away on another host, and never on the one this send started with.
                    val failOverNext = newHost?.takeIf { stall && it != firstHost }
                    if (failOverNext == null) {
                        failCount++
                    }
                    if (newHost != null) {
                        reportRouteChange(callHost, newHost, takenEvents.size, if (stall) "stalled" else "unreachable")
                    }
                    handleApiException(e, TAG)
                    remoteDebugLog().error(
                        "events_send_exception",
                        "Events send threw",
                        e,
                        mapOf(
                            "batchSize" to takenEvents.size,
                            "failCount" to failCount,
                            "route" to callHost.id,
                            "phase" to RetryClassifier.phaseOf(e).wireValue,
                            "retryable" to RetryClassifier.isRetryable(e)
                        )
                    )
                    if (failOverNext != null) {
                        callHost = failOverNext
                        continue
                    }
                    // Replaces any earlier scheduled flush with the backoff delay for the new
                    // failCount.
                    scheduleFlush()
                    return Result.failure(Exception("Failed to send events due to exception: ${e.message}", e))
                }
            }
        } finally {
            sendMutex.unlock()
        }
    }

    /**
     * Handles the server's answer to a sent batch: a permanent rejection drops the batch, any other
     * failure keeps it queued for a retry after the backoff, and a success removes it from the queue.
     */
    private suspend fun handleResponse(
        response: HttpResponse,
        host: IngestHost,
        takenEvents: List<BaseEvent>
    ): Result<Boolean> {
        // Any status is passed to the selector first, so a server error can move the route even if
        // the batch is also dropped or retried.
        val newHost = hostSelector.onAnswered(response.status.value)
        if (newHost != null) {
            reportRouteChange(host, newHost, takenEvents.size, "server_error")
        }
        // A permanent rejection reports success so flushEvents keeps draining the queue past the
        // dropped batch.
        if (RetryClassifier.isUndeliverable(response.status.value)) {
            dropUndeliverableBatch(takenEvents, response)
            scheduleFlush()
            return Result.success(true)
        }
        if (!response.status.isSuccess()) {
            failCount++
            scheduleFlush()
            GarsavanLogger.info(TAG, "Failed to send events: ${response.status}")
            remoteDebugLog().error(
                "events_send_http_error",
                "Events send returned non-success status",
                data = mapOf(
                    "status" to response.status.value,
                    "batchSize" to takenEvents.size,
                    "failCount" to failCount,
                    "route" to host.id,
                    "phase" to RequestPhase.REQUEST.wireValue,
                    "retryable" to RetryClassifier.isRetryable(response.status.value)
                )
            )
            return Result.failure(Exception("Failed to send events: ${response.status}"))
        }

        GarsavanLogger.info(
            TAG,
            "Events sent successfully. Queue size before removal: ${queueMutex.withLock { eventQueue.size }}. Removing ${takenEvents.size} events."
        )
        // Events are removed by eventId. An event queued again with the same id while this batch
        // was in flight is removed too.
        failCount = 0
        queueMutex.withLock {
            for (event in takenEvents) {
                eventQueue.remove(event.eventId)
            }
        }
        persistQueue()
        GarsavanLogger.info(TAG, "Events removed. New queue size: ${queueMutex.withLock { eventQueue.size }}")
        scheduleFlush()
        return Result.success(true)
    }

    /**
     * Drops a batch the server rejected permanently from the queue and persists the queue.
     * failCount is left unchanged, as retrying cannot succeed.
     */
    private suspend fun dropUndeliverableBatch(takenEvents: List<BaseEvent>, response: HttpResponse) {
        queueMutex.withLock {
            for (event in takenEvents) {
                eventQueue.remove(event.eventId)
            }
        }
        persistQueue()
        val body = runCatching { response.bodyAsText() }.getOrDefault("").truncateForLog()
        GarsavanLogger.warn(TAG, "Dropped ${takenEvents.size} undeliverable event(s): HTTP ${response.status}. Body: $body")
        remoteDebugLog().error(
            "events_batch_dropped",
            "Events batch dropped; server rejected it permanently",
            data = mapOf(
                "status" to response.status.value,
                "batchSize" to takenEvents.size,
                "body" to body,
                "phase" to RequestPhase.REQUEST.wireValue,
                "retryable" to false
            )
        )
    }

    /** Reports a move of the events route to another host. */
    private fun reportRouteChange(from: IngestHost, to: IngestHost, batchSize: Int, reason: String) {
        remoteDebugLog().warn(
            "events_route_changed",
            "Moving the events route",
            data = mapOf(
                "from" to from.id,
                "to" to to.id,
                "reason" to reason,
                "batchSize" to batchSize,
                "failCount" to failCount
            )
        )
    }

    /** Replaces any pending scheduled flush with one after the dispatch delay, or the backoff after failures. */
    @Synchronized
    private fun scheduleFlush() {
        // After a reconnect, failCount is zero, so the next flush waits only the dispatch delay.
        val delayMs = if (failCount == 0) DISPATCH_TIME_THRESHOLD_MS else getFailTimeOffset()
        scheduledFlush?.cancel()
        scheduledFlush = scope.launch {
            delay(delayMs)
            // Launched apart, so the scheduleFlush that each sent batch makes cannot cancel the rest.
            scope.launch { flushEvents(null, false) }
        }
    }

    /** Persists the queue at most once per debounce interval; later calls schedule a deferred persist. */
    private suspend fun debouncePersistQueue() {
        if (localStorage == null) return
        val elapsed = timeProvider.currentTimeMillis() - lastPersistTime
        val shouldPersistNow = elapsed >= PERSIST_DEBOUNCE_MS

        if (shouldPersistNow) {
            // Do not keep queued snapshots once an immediate persist covers them.
            pendingPersistJob?.cancel()
            pendingPersistJob = null
            persistQueue()
        } else {
            if (pendingPersistJob?.isActive != true) {
                // With 300 ms elapsed since the last persist, this writes after 700 ms. While that
                // job is active, later calls add nothing, and it persists the queue as it is when
                // the job runs.
                val delayMs = PERSIST_DEBOUNCE_MS - elapsed
                pendingPersistJob = scope.launch {
                    delay(delayMs)
                    persistQueue()
                }
            }
        }
    }

    private suspend fun persistQueue() {
        val storage = localStorage ?: return
        restoreJob?.join()

        try {
            val events = queueMutex.withLock {
                eventQueue.values.toList()
            }
            val eventsJson = persistenceJson.encodeToString(ListSerializer(BaseEvent.serializer()), events)
            storage.put(PERSISTENCE_KEY, eventsJson)
            lastPersistTime = timeProvider.currentTimeMillis()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Failed to persist event queue: ${e.message}")
            remoteDebugLog().error("events_persist_failed", "Failed to persist event queue", e)
        }
    }
}
