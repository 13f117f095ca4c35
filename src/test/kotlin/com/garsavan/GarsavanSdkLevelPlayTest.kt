package com.garsavan

import com.garsavan.testing.awaitTrue
import com.garsavan.testing.hostActivity
import com.garsavan.unity_bridge.UnityBridge
import kotlin.concurrent.thread
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

/** Initialization with LevelPlay: its init fails here (no network), and the caller and the backend are told so. */
@RunWith(RobolectricTestRunner::class)
class GarsavanSdkLevelPlayTest {
    @Test
    fun failedMediationInitEndsInitializationWithTheError() {
        hostActivity()
        val standIn = BackendStandIn().start()
        // "pending" marks that the callback has not run; null cannot serve, because a null
        // errorMessage means success.
        var outcome: String? = "pending"
        val callback = object : GarsavanInitCallback {
            override fun onInitializationComplete(errorMessage: String?) { outcome = errorMessage }
        }
        val config = """{"apiKey":"key-1","appId":"demo-app","userId":"user-7","parameters":{"customDomain":"${standIn.url}"}}"""
        // join only waits for the bridge call to return; the callback can come later, so the
        // outcome is polled below.
        thread { UnityBridge.initializeWithUnitySdkVersion(config, """{"mediationType":"LevelPlay","key":"lp-key"}""", callback, null, null, null) }.join()
        awaitTrue(60_000) { outcome != "pending" }
        assertEquals("LevelPlay initialization failed", outcome)

        awaitTrue(30_000) { standIn.events.any { it["type"]?.jsonPrimitive?.content == "sdkInitializeFailed" } }
        standIn.stop()
    }
}
