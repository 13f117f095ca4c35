package com.garsavan

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.CustomEvent
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.storage.LocalStorageImpl
import com.garsavan.testing.awaitTrue
import com.garsavan.testing.setOnline
import com.garsavan.unity_bridge.UnityBridge
import com.unity3d.player.UnityPlayer
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties
import stubs.backend.BackendStandIn

/**
 * Initialization, analytics, the remote debug log and the custom domain from their start,
 * UnityBridge as Unity calls it, against the backend's stand-in.
 * The SDK is a process-wide singleton, so the tests run in name order on the one SDK they build.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class GarsavanSdkTest {
    companion object {
        const val USER = "user-42"
        /**
         * Shared by all tests, so its URL and its recorded requests, events and debug records
         * build up across the class.
         */
        val standIn = BackendStandIn().start()

        @AfterClass @JvmStatic
        fun stop() = standIn.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val holdout get() = standIn.isHoldout(USER)

    @Before
    fun host() {
        app.applicationInfo.sourceDir = File.createTempFile("base", ".apk").path // AppLovin reads it
        setOnline(app, true)
        // Reading DependencyContainer.context can fail before the SDK has set it up, hence
        // runCatching; once it exists, the SDK's own context is marked online too.
        if (runCatching { DependencyContainer.context }.isSuccess) setOnline(DependencyContainer.context, true)
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The remote debug log, forced on and pointed at the stand-in (read once, at the first init)
        ShadowSystemProperties.override("debug.garsavan.remote_log_force", "true")
        ShadowSystemProperties.override("debug.garsavan.remote_log_url", standIn.url)
    }

    /**
     * Returns the errorMessage the callback delivered; null means success.
     */
    private fun initialize(mediationInfoJson: String?): String? {
        // Wrapped in Result so a delivered null (success) differs from a callback that has not
        // arrived yet (null outcome).
        var outcome: Result<String?>? = null
        val callback = object : GarsavanInitCallback {
            override fun onInitializationComplete(errorMessage: String?) { outcome = Result.success(errorMessage) }
        }
        // customDomain moves config and events to the stand-in; the trailing "/" is dropped
        val config = """{"apiKey":"key-1","appId":"demo-app","userId":"$USER","parameters":{"customDomain":" ${standIn.url}/ "}}"""
        // Unity calls in on its own thread, not the main one.
        thread { UnityBridge.initializeWithUnitySdkVersion(config, mediationInfoJson, callback, null, null, "2022.3.10f1") }.join()
        awaitTrue(60_000) { outcome != null }
        return outcome!!.getOrThrow()
    }

    /** The app goes to the background: the queue is sent. */
    private fun pause() = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).run {
        // Resuming first puts the process lifecycle in RESUMED, so ON_PAUSE moves it down and
        // observers get a real pause callback, which makes the SDK send its queue.
        handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    private fun events(type: String) = standIn.events.filter { it.text("type") == type }

    /**
     * Null when the key is absent; a value that is not a JSON primitive makes jsonPrimitive throw.
     */
    private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content

    @Test
    fun a_initializesAnalyticsOnlyThenUpgradesToAdsWithMax() {
        // The queue an earlier run left behind is restored and sent on this start.
        val left = listOf<BaseEvent>(CustomEvent("previousRun", "prev-1", "demo-app", 1L, USER))
        // Written with EventsApiClient.persistenceJson and the BaseEvent list serializer so the
        // SDK can decode it at start; the eventId prev-1 is what the next assertion waits for.
        runBlocking { LocalStorageImpl(app).put("event_queue", EventsApiClient.persistenceJson.encodeToString(ListSerializer(BaseEvent.serializer()), left)) }

        // First init, with no mediation info: it must succeed, set the base endpoint to the custom
        // domain with its surrounding spaces trimmed, and make no smart-floors request.
        assertNull(initialize(null))
        assertEquals(standIn.url, DependencyContainer.baseEndpoint)
        awaitTrue { standIn.events.any { it.text("eventId") == "prev-1" } }
        assertNull(GarsavanSdk.smartFloors)
        assertFalse(standIn.received.any { "smartfloors" in it.uri })

        assertNull(initialize("""{"mediationType":"MAX","key":"sdk-key"}"""))
        val init = standIn.received.single { it.uri == "/smartfloors/v1/apps/demo-app/init" }
        assertEquals("key-1", init.headers["x-api-key"])
        val body = Json.parseToJsonElement(init.body).jsonObject
        assertEquals(USER, body.text("userId"))
        assertEquals("2022.3.10f1", body["device"]!!.jsonObject.text("unityVersion"))
        assertEquals(if (holdout) GarsavanUserGroup.HOLDOUT else GarsavanUserGroup.TRIAL, GarsavanSdk.smartFloors?.userGroup)

        pause()
        awaitTrue { events("sdkInitializeCompleted").isNotEmpty() }
        assertEquals(1, events("sdkInitializeAttempt").size)
        val completed = events("sdkInitializeCompleted").single()
        assertEquals(holdout.toString(), completed.text("isHoldout"))
        assertEquals("FRESH", completed.text("initOutcome"))
        val interstitial = completed["settings"]!!.jsonObject["adUnitsRegistered"]!!.jsonObject["interstitial"]!!.jsonArray
        assertEquals("inter-main", interstitial.first().jsonObject.text("adUnitId"))
        // Every ingest request from both inits must end with the user, platform and primary route
        // in its query; an empty list also passes.
        assertTrue(standIn.received.filter { it.uri.startsWith("/ingest") }.all { it.uri.endsWith("userId=$USER&platform=android&route=primary") })
    }

    @Test
    fun b_analyticsEventsReachTheIngestEnriched() {
        // Counts only events received from here on; earlier tests' events stay in the list.
        val before = standIn.events.size
        // Level-Up and the nested payload are expected to produce no event: nine calls here yield
        // seven queued and sent events, and levelUp is the only custom one.
        UnityBridge.logCustomEvent("Level-Up", null)
        UnityBridge.logCustomEvent("nested", """{"o":{"x":1}}""")
        UnityBridge.logPurchaseEvent("gems", "USD", 4.99, "success", null, "ref-1", """{"tier":"gold"}""")
        UnityBridge.logSessionStartEvent(null)
        UnityBridge.logInstallEvent("""{"store":"play"}""")
        UnityBridge.logImpressionEvent(0.012, "interstitial", "MAX", "AppLovin", "level_end", null)
        UnityBridge.logCustomEvent("levelUp", """{"level":3,"tags":["a","b"]}""")
        UnityBridge.logFullStateUpdateEvent("""{"coins":10,"vip":false}""")
        // After the last call the test waits until the stored queue, split on the "_type" marker,
        // gives 8 pieces, meaning 7 serialized events, before anything is flushed.
        UnityBridge.logPartialStateUpdateEvent("""{"coins":12}""")
        // Persisted under "event_queue" before anything is sent
        awaitTrue { runBlocking { DependencyContainer.storage.get("event_queue", "") }.split("\"_type\"").size == 8 }

        pause()
        // The flush must send exactly those seven; associateBy keys them by type, which holds
        // because each type occurs once.
        awaitTrue { standIn.events.size == before + 7 }
        val sent = standIn.events.drop(before).associateBy { it.text("type") }
        assertEquals(setOf("purchase", "sessionStart", "install", "impression", "custom", "fullStateUpdate", "partialStateUpdate"), sent.keys)
        assertTrue(sent.values.all { it.text("isHoldout") == holdout.toString() })
        assertTrue(sent.values.all { it["environmentAttributes"]!!.jsonObject.text("unitySdkVersion") == "2022.3.10f1" })
        // The one session start logged in this class is counted as 1.
        assertEquals("1", sent.getValue("sessionStart")["environmentAttributes"]!!.jsonObject.text("sessionCount"))
        assertEquals("gold", sent.getValue("purchase")["customPayload"]!!.jsonObject.text("tier"))
        assertEquals(listOf("interstitial", "MAX", "AppLovin"), listOf("impressionType", "mediator", "source").map { sent.getValue("impression").text(it) })
        assertEquals("levelUp", sent.getValue("custom").text("eventType"))
        // Values are read back as text, so the number 12 compares as the string "12".
        assertEquals("12", sent.getValue("partialStateUpdate")["userStateAttributes"]!!.jsonObject.text("coins"))
    }

    @Test
    fun c_forcedRemoteDebugLogReachesItsIngest() {
        // A price that JSON cannot carry: the event is refused, and the refusal is reported.
        UnityBridge.logPurchaseEvent("gems", "USD", Double.NaN, "success", null, null, null)
        // The rejection appears as a debug record rather than an ingest event, and it is polled
        // for.
        awaitTrue { standIn.debugRecords.any { it.text("type") == "events_event_rejected" } }
        val record = standIn.debugRecords.first { it.text("type") == "events_event_rejected" }
        assertEquals("error", record.text("level"))
        assertEquals(USER, record.text("userId"))
        assertEquals(holdout.toString(), record.text("isHoldout"))
        assertEquals("purchase", record["data"]!!.jsonObject.text("eventType"))
        // The debug log's own ingest must have been hit with a bearer token; a matching request
        // without an authorization header fails the test through the !! rather than being skipped.
        assertTrue(standIn.received.any { it.uri == "/v1/ingest/garsavan-prod-eu-services" && it.headers["authorization"]!!.startsWith("Bearer ") })
    }
}
