package com.garsavan.ads

import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanInitCallback
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.testing.Callbacks
import com.garsavan.testing.setOnline
import com.garsavan.testing.hostActivity
import com.garsavan.testing.awaitTrue
import com.garsavan.unity_bridge.UnityBridge
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

/**
 * Loads, shows, ready checks and SDK-wide extras from UnityBridge, as Unity calls them: MAX (the
 * real SDK, which reaches no ad network here) for a holdout user, with the backend stand-in as
 * customDomain.
 */
@RunWith(RobolectricTestRunner::class)
class FullscreenAdsJobsTest {
    companion object {
        private val backend by lazy { BackendStandIn().start() }
        @Volatile private var initResult: String? = "pending"
    }

    @Before
    fun initOnce() {
        if (initResult != "pending") return setOnline(DependencyContainer.context, true)
        hostActivity()
        val user = (1..50).map { "jobs-user-$it" }.first { backend.isHoldout(it) }
        UnityBridge.initializeWithUnitySdkVersion(
            """{"apiKey":"test-key","appId":"demo-app","userId":"$user","parameters":{"customDomain":"${backend.url}"}}""",
            """{"mediationType":"MAX","key":"${"0123456789abcdef".repeat(6).take(86)}"}""",
            object : GarsavanInitCallback { override fun onInitializationComplete(errorMessage: String?) { initResult = errorMessage } },
            null, null, "2022.3.1",
        )
        awaitTrue(30_000) { initResult != "pending" }
        assertEquals(null, initResult)
    }

    /** The event of [type] that reached the backend and matches [match]; events are logged after the callbacks. */
    private fun eventAtBackend(type: String, match: (JsonObject) -> Boolean): JsonObject {
        val found = { backend.events.singleOrNull { it.text("type") == type && match(it) } }
        awaitTrue { runBlocking { DependencyContainer.eventsApiClient.flushEvents() }; found() != null }
        return found()!!
    }

    private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content

    @Test
    fun loadWithAFloorEndsInMaxNoNetworkErrorAndAnUnfilledBidResponse() {
        val callbacks = Callbacks()
        UnityBridge.loadInterstitial("inter-main", 1.5, callbacks)
        awaitTrue { callbacks.calls.isNotEmpty() }
        assertEquals(listOf("loadFailed"), callbacks.calls)
        assertEquals(-1009, callbacks.error!!.code)
        assertEquals("inter-main", callbacks.error!!.adUnitId)
        val bid = eventAtBackend("bidResponse") { it.text("cpmFloorAdUnitId") == "inter-main" }
        assertEquals("false", bid.text("isFilled"))
        assertEquals("1.5", bid.text("overrideBidFloor"))
        assertEquals("MAX", bid.text("mediator"))
    }

    @Test
    fun showWithNothingReadyFailsAndReportsTheFailure() {
        val callbacks = Callbacks()
        UnityBridge.showRewarded("rewarded-main", "menu", null, callbacks)
        awaitTrue { callbacks.calls.isNotEmpty() }
        assertEquals(listOf("showFailed"), callbacks.calls)
        assertEquals(GarsavanAdError("Show error: No loaded REWARD ad.", "rewarded-main"), callbacks.error)
        val failed = eventAtBackend("adShowFailed") { it.text("cpmFloorAdUnitId") == "rewarded-main" }
        assertEquals("REWARD", failed.text("adFormat"))
        assertEquals("true", failed.text("isHoldout"))
    }

    @Test
    fun nothingIsReadyWhenNoAdLoaded() {
        assertFalse(UnityBridge.isInterstitialReady("inter-main"))
        assertFalse(UnityBridge.isRewardedReady("rewarded-main"))
    }

    @Test
    fun sdkWideExtraParameterReachesMax() {
        UnityBridge.setExtraParameter("test_key", "on")
        assertEquals("on", AppLovinSdk.getInstance(DependencyContainer.context).settings.extraParameters["test_key"])
    }
}
