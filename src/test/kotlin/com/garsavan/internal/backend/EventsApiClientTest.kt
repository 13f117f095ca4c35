package com.garsavan.internal.backend

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.CustomEvent
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.ads.internal.repository.logCustomEvent
import com.garsavan.ads.internal.repository.logFullStateUpdateEvent
import com.garsavan.ads.internal.repository.logPurchaseEvent
import com.garsavan.testing.awaitTrue
import com.garsavan.testing.setOnline
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpStatusCode
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The event queue: batching, sending on pause and reconnect, retry, failover, persistence, and what is refused. */
@RunWith(RobolectricTestRunner::class)
class EventsApiClientTest {
    private class Sent(val at: Long, val url: String, val apiKey: String?, val events: List<JsonObject>) {
        /**
         * Every sent event carries an eventId; the !! fails the test on one that doesn't.
         */
        val ids get() = events.map { it["eventId"]!!.jsonPrimitive.content }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val storage = InMemoryLocalStorage()
    /**
     * createUnsafe skips the main-thread check, so lifecycle events can be sent from the test
     * thread.
     */
    private val lifecycle = LifecycleRegistry.createUnsafe(ProcessLifecycleOwner.get()).apply { currentState = Lifecycle.State.RESUMED }
    private val sent = CopyOnWriteArrayList<Sent>()
    /**
     * Swapped per test. It may also throw to act as a network error instead of an answer.
     */
    private var answer: (url: String) -> HttpStatusCode = { HttpStatusCode.OK }

    private fun client(
        monitor: ConnectivityMonitor? = null,
        hosts: List<IngestHost> = listOf(IngestHost("primary", "http://backend")),
        storage: LocalStorage = this.storage,
    ) = EventsApiClient(
        scope, "key", hosts, SystemTimeProvider(), ApplicationLifecycleObserver(scope, lifecycle),
        MockEngine { request ->
            val body = Json.parseToJsonElement(request.body.toByteArray().decodeToString()).jsonObject
            val url = request.url.toString()
            sent += Sent(System.currentTimeMillis(), url, request.headers["X-API-KEY"], body["events"]!!.jsonArray.map { it.jsonObject })
            respond("{}", answer(url))
        },
        storage, monitor, "app", "2.5.4", "user",
    )

    private fun event(i: Int) = CustomEvent("levelUp", "e$i", "app", i.toLong(), "user")

    /**
     * Reads the queue as persisted, using the client's own Json; an absent key reads as an empty
     * list.
     */
    private fun storedIds() = runBlocking { storage.get(EventsApiClient.PERSISTENCE_KEY, "[]") }
        .let { EventsApiClient.persistenceJson.decodeFromString(ListSerializer(BaseEvent.serializer()), it) }.map { it.eventId }

    @Test
    fun sendsAFullBatchAtOnceAndTheRestOnPause() = runBlocking {
        val client = client()
        (0 until 12).forEach { client.queueEvent(event(it)) }
        // The 10th event fills a batch and is sent at once; the last two wait.
        awaitTrue { sent.size == 1 }
        assertEquals((0 until 10).map { "e$it" }, sent[0].ids)
        assertEquals("http://backend/ingest/v1/events?appId=app&sdkVersion=2.5.4&userId=user&platform=android&route=primary", sent[0].url)
        assertEquals("key", sent[0].apiKey)
        assertEquals("custom", sent[0].events[0]["type"]!!.jsonPrimitive.content)

        // Pausing flushes the remainder and leaves nothing persisted.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        awaitTrue { sent.size == 2 }
        assertEquals(listOf("e10", "e11"), sent[1].ids)
        awaitTrue { storedIds().isEmpty() }
    }

    @Test
    fun retriesAFailedBatchAfterTheBackoffAndDropsARejectedOne() = runBlocking {
        val ok = HttpStatusCode.OK
        // One answer per request, in order: the first batch fails, its retry and the next two
        // batches pass, and the next client's batch is refused.
        val statuses = ArrayDeque(listOf(HttpStatusCode.ServiceUnavailable, ok, ok, ok, HttpStatusCode.BadRequest))
        answer = { statuses.removeFirst() }
        val client = client()
        // The 10th event is sent at once and fails; after a failure the queue waits for the backoff.
        (0 until 25).forEach { client.queueEvent(event(it)) }
        awaitTrue { sent.size == 4 }
        assertEquals(sent[0].ids, sent[1].ids)
        // One failure: 2 s of backoff, jittered to between 1 and 2 s; then the whole queue goes.
        assertTrue(sent[1].at - sent[0].at in 1_000L..5_000L)
        // Once the retry passes, the remaining 15 events go as batches of 10 and 5 with no further
        // wait.
        assertTrue(sent[3].at - sent[1].at < 2_000L)
        assertEquals((10 until 25).map { "e$it" }, sent[2].ids + sent[3].ids)
        awaitTrue { storedIds().isEmpty() } // else the next client restores the last batch and sends it again

        val next = client() // a rejected batch (400) is dropped, never retried
        (25 until 35).forEach { next.queueEvent(event(it)) }
        awaitTrue { sent.size == 5 }
        // Longer than the 2 s backoff, so any retry of the refused batch would have appeared by
        // now.
        Thread.sleep(2_500)
        assertEquals(5, sent.size)
        assertEquals(emptyList<String>(), storedIds())
    }

    @Test
    fun aStalledHostFailsOverToTheRelayAtOnce() = runBlocking {
        answer = { url -> if ("route=ga" in url) throw SocketTimeoutException("stalled") else HttpStatusCode.OK }
        // With the custom endpoint equal to the production one, the hosts are ga, then relay. A
        // different endpoint gives a single primary host, as the last assertion shows.
        val client = client(hosts = IngestHostSelector.hostsFor("https://prod", "https://prod", "https://relay"))
        (0 until 20).forEach { client.queueEvent(event(it)) }
        awaitTrue { sent.size == 3 }
        assertTrue(sent[0].url.startsWith("https://prod/") && sent[0].url.endsWith("route=ga"))
        assertTrue(sent[1].url.startsWith("https://relay/") && sent[1].url.endsWith("route=relay"))
        // The stalled batch is resent unchanged on the relay, and later batches stay there.
        assertEquals(sent[0].ids, sent[1].ids)
        assertTrue(sent[2].url.endsWith("route=relay"))

        // Two unreachable sends in a row move on, a 5xx counts only on a fallback host, a single host stays.
        val ga = IngestHost("ga", "a"); val relay = IngestHost("relay", "b")
        val selector = IngestHostSelector(listOf(ga, relay))
        assertNull(selector.onUnreachable())
        assertEquals(relay, selector.onUnreachable())
        // On the relay, a first 5xx changes nothing and a second in a row returns to ga. Back on
        // ga, a 5xx moves nothing.
        assertNull(selector.onAnswered(500))
        assertEquals(ga, selector.onAnswered(503))
        assertNull(selector.onAnswered(500))
        // With one host there is nowhere to go, so even a stall keeps it.
        assertNull(IngestHostSelector(listOf(ga)).onStalled())
        assertEquals(listOf(IngestHost("primary", "http://x")), IngestHostSelector.hostsFor("http://x", "https://prod", "https://relay"))
    }

    @Test
    fun anOfflineQueueIsPersistedRestoredOnTheNextStartAndSentOnReconnect() = runBlocking {
        setOnline(app, false)
        val offline = client(ConnectivityMonitor(app))
        (0 until 3).forEach { offline.queueEvent(event(it)) }
        awaitTrue { storedIds() == listOf("e0", "e1", "e2") }
        assertEquals(0, sent.size)

        // The next start reads the stored queue back (slowly, as from disk) while the app already logs anew.
        val slowRead = object : LocalStorage by storage {
            // Delays every read by 200 ms, so the restore finishes after event(3) is already
            // queued.
            override suspend fun get(key: String, default: String) = delay(200).let { storage.get(key, default) }
        }
        client(storage = slowRead).queueEvent(event(3))
        awaitTrue { sent.size == 1 }
        // The restored events and the new one go out together: the restore merges into the live
        // queue rather than replacing it.
        assertEquals(setOf("e0", "e1", "e2", "e3"), sent[0].ids.toSet())

        setOnline(app, true) // the first client still holds its queue and sends it on reconnect
        awaitTrue { sent.size == 2 }
        // e0 to e2 now reach the backend a second time, once from each client.
        assertEquals(listOf("e0", "e1", "e2"), sent[1].ids)
    }

    @Test
    fun aFullQueueEvictsItsEldestEvent() = runBlocking {
        setOnline(app, false)
        val client = client(ConnectivityMonitor(app))
        repeat(10_000) { client.queueEvent(event(it)) }
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE) // persists at once
        // 10,000 were queued but 9,999 are kept. The cap evicts e0, the eldest, and the order is
        // preserved.
        awaitTrue { storedIds().size == 9_999 }
        assertEquals("e1", storedIds().first())
        assertEquals("e9999", storedIds().last())
    }

    @Test
    fun invalidPayloadsAreRefusedAndLongStringsCapped() = runBlocking {
        val client = client()
        val attributes = DeviceInfoProvider(app, SessionManager(InMemoryLocalStorage(), SystemTimeProvider()), CachedGaidProvider(DefaultGaidProvider(app), scope))
        val longUser = "u".repeat(250)
        // longUser has 250 characters; the assertion below shows userId is sent uncapped.
        val repository = EventRepository(client, "app", SystemTimeProvider(), longUser, "2.5.4", attributes, isHoldoutProvider = { true })
        val tooMany = JsonObject((0..100).associate { "k$it" to JsonPrimitive(it) })
        // Each is refused: a name with a hyphen, a nested object, an array mixing a number and a
        // string, 101 keys, and an object in a state update.
        listOf(
            repository.logCustomEvent("Level-Up"),
            repository.logCustomEvent("levelUp", mapOf("o" to JsonObject(emptyMap()))),
            repository.logCustomEvent("levelUp", mapOf("a" to JsonArray(listOf(JsonPrimitive(1), JsonPrimitive("b"))))),
            repository.logCustomEvent("levelUp", tooMany),
            repository.logFullStateUpdateEvent(mapOf("o" to JsonObject(emptyMap()))),
        ).forEach { assertTrue(it.isFailure) }

        val long = "x".repeat(250)
        // 250 characters become 200: the first 186 plus the 14-character marker.
        val capped = "x".repeat(186) + "...[truncated]"
        assertTrue(repository.logPurchaseEvent(long, "USD", 1.0, "ok", customPayload = mapOf("note" to JsonPrimitive(long), "tags" to JsonArray(listOf(JsonPrimitive(long))))).isSuccess)
        // Fewer than 10 events are not sent on their own, so flush sends the purchase now.
        client.flushEvents()
        val purchase = sent.single().events.single()
        assertEquals(capped, purchase["productId"]!!.jsonPrimitive.content)
        assertEquals(capped, purchase["customPayload"]!!.jsonObject["note"]!!.jsonPrimitive.content)
        assertEquals(capped, purchase["customPayload"]!!.jsonObject["tags"]!!.jsonArray[0].jsonPrimitive.content)
        assertEquals(longUser, purchase["userId"]!!.jsonPrimitive.content)
        assertEquals("true", purchase["isHoldout"]!!.jsonPrimitive.content)
        assertEquals("android", purchase["environmentAttributes"]!!.jsonObject["platform"]!!.jsonPrimitive.content)
    }
}
