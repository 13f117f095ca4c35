package com.garsavan.unity_bridge

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.applovin.impl.mediation.ads.MaxAdViewImpl
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsShowCmpCallback
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayAdView
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.garsavan.unity_bridge.internal.UnityBanners
import com.unity3d.player.UnityPlayer
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.BackendStandIn

/** Banners, privacy, MAX functions and logging as Unity calls them: UnityBridge on one Activity, the SDK initialized with MAX against the backend's stand-in. */
@RunWith(RobolectricTestRunner::class)
class UnityBridgeTest {
    /**
     * A fresh list per test, as JUnit builds a new instance for each. The view tests wait on it to
     * learn that a load has finished.
     */
    private val loadFailures = CopyOnWriteArrayList<GarsavanAdError>()
    private val viewCallback = object : GarsavanAdsAdViewCallback {
        override fun onAdLoaded(ad: GarsavanAd) = Unit
        override fun onAdLoadFailed(error: GarsavanAdError) { loadFailures += error }
        override fun onAdClicked(ad: GarsavanAd) = Unit
        override fun onAdRevenuePaid(ad: GarsavanAd) = Unit
        override fun onAdExpanded(ad: GarsavanAd) = Unit
        override fun onAdCollapsed(ad: GarsavanAd) = Unit
    }

    @Before
    fun setUp() = ensureInitialized()

    @Test
    fun bannerAndMrecSitInTheActivityContentWhereAsked() {
        // Created hidden; the view appears only after showBanner.
        UnityBridge.createBannerWithPosition("banner-main", "bottom_center", viewCallback)
        idle()
        val banner = adViews().single() as MaxAdView
        assertEquals(View.GONE, banner.visibility)
        UnityBridge.showBanner("banner-main")
        UnityBridge.setBannerPlacement("banner-main", "menu")
        UnityBridge.setBannerBackgroundColor("banner-main", "#FF202020")
        UnityBridge.setBannerExtraParameter("banner-main", "k", "v")
        idle()
        // Content size in dp, using the integer density, so every frame below is compared in dp.
        val (width, height) = content().let { it.width / density() to it.height / density() }
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("menu", banner.placement)
        assertTrue((0 until banner.childCount).any { (banner.getChildAt(it).background as? ColorDrawable)?.color == 0xFF202020.toInt() })
        assertEquals("v", maxParameters(banner, "extraParameters")["k"])
        // A bottom_center banner spans the content width at 50 dp high, flush with the bottom. The
        // layout JSON reports the same frame.
        assertFrame(banner, 0, height - 50, width, 50, UnityBridge.getBannerLayout("banner-main"))

        // Explicit coordinates move the banner to x 16, y 40, and the set width replaces the full
        // width while the height stays 50.
        UnityBridge.updateBannerPositionCoordinates("banner-main", 16.0, 40.0)
        UnityBridge.setBannerWidth("banner-main", 300f)
        idle()
        assertFrame(banner, 16, 40, 300, 50, UnityBridge.getBannerLayout("banner-main"))
        UnityBridge.hideBanner("banner-main")
        idle()
        assertEquals(View.GONE, banner.visibility)

        // The MREC is created at 20, 100 but moved to centered before it is shown. The banner is
        // destroyed in the same step, so afterwards only the MREC remains.
        UnityBridge.createMrecWithCoords("mrec-main", 20.0, 100.0, viewCallback)
        UnityBridge.updateMrecPosition("mrec-main", "centered")
        UnityBridge.showMrec("mrec-main")
        UnityBridge.destroyBanner("banner-main")
        idle()
        val mrec = adViews().single() as MaxAdView
        // Centered means half the spare space on each axis: in content of 400 by 600 dp, the 300
        // by 250 MREC sits at 50, 175.
        assertFrame(mrec, (width - 300) / 2, (height - 250) / 2, 300, 250, UnityBridge.getMrecLayout("mrec-main"))
        // A destroyed banner's layout is an empty JSON object.
        assertEquals("{}", UnityBridge.getBannerLayout("banner-main"))
        UnityBridge.destroyMrec("mrec-main")
        idle()
        assertTrue(adViews().isEmpty())
        // The banner's failed load is awaited last, matched by its unit id and error code.
        idleUntil { loadFailures.any { it.adUnitId == "banner-main" && it.code == -1009 } } // MAX's no-network error
    }

    /** LevelPlay (not this JVM's mediation) builds its banner at the first load, with the placement set before it. */
    @Test
    fun levelPlayBannerTakesThePlacementSetBeforeItsFirstLoad() {
        val format = GarsavanAdFormatType.BANNER
        // A banner tracker built on the SDK's own event repository and scope, reporting LevelPlay
        // as the mediation.
        val tracker = AdViewEventTracker(DependencyContainer.eventRepository, DependencyContainer.adsScope, "request-1", { null }, { true }, format, { "US" }, "LevelPlay")
        val adView = LevelPlayAdView(activity, "lp-banner", format, tracker, DependencyContainer.uniqueIdGenerator) { ConsentSnapshot() }
        adView.setListener(viewCallback)
        adView.setPlacement("menu")
        // The LevelPlay banner view is created only at this load, so the placement set above must
        // be carried into it.
        adView.load()
        idleUntil { loadFailures.isNotEmpty() }
        assertEquals(625, loadFailures.single().code) // LevelPlay is not initialized
        // The created view is the first child of the wrapper's view and holds the unit id and the
        // earlier placement.
        val banner = (adView.view as ViewGroup).getChildAt(0) as LevelPlayBannerAdView
        assertEquals(listOf("lp-banner", "menu"), listOf(banner.adUnitId, banner.placementName))
        adView.destroy()
    }

    @Test
    fun positionNamesAreReadLeniently() {
        val names = listOf("top_right", "Center-Left", "center", "centered", "middle")
        // Matching ignores case and treats a hyphen like an underscore. Both center and centered
        // mean CENTERED, and an unknown name such as middle falls back to BOTTOM_CENTER.
        assertEquals(listOf("TOP_RIGHT", "CENTER_LEFT", "CENTERED", "CENTERED", "BOTTOM_CENTER"), names.map { UnityBanners.AdViewPosition.fromString(it).name })
    }

    @Test
    fun localExtraParametersAreParsedFromJson() {
        UnityBridge.createBannerWithPosition("banner-extras", "top_left", viewCallback)
        // Strings holding a JSON object or array, even with spaces around them, become a
        // JSONObject and a JSONArray. "true" becomes a Boolean, other text stays a String, and a
        // non-string value passes through. Blank text, the word null and malformed JSON end up
        // with no value.
        val values = mapOf("obj" to """ {"a":1} """, "arr" to "[1,2]", "bool" to "true", "text" to "plain", "num" to 5, "blank" to " ", "null" to "null", "bad" to "{bad")
        values.forEach { (key, value) -> UnityBridge.setBannerLocalExtraParameter("banner-extras", key, value) }
        idle()
        val local = maxParameters(adViews().single { (it as MaxAdView).adUnitId == "banner-extras" } as MaxAdView, "localExtraParameters")
        assertEquals(1, (local["obj"] as JSONObject).getInt("a"))
        assertEquals(2, (local["arr"] as JSONArray).length())
        assertEquals(listOf(true, "plain", 5), listOf(local["bool"], local["text"], local["num"]))
        assertEquals(listOf(null, null, null), listOf("blank", "null", "bad").map { local[it] })
        UnityBridge.destroyBanner("banner-extras")
        idle()
    }

    @Test
    fun consentReachesAppLovinAndTheEvents() {
        // Reads the consent that the SDK gives its events, through GarsavanAdsImpl's provider.
        val snapshot = (GarsavanSdk.getAds() as GarsavanAdsImpl).consentSnapshotProvider
        // Consent and do-not-sell are always set opposite each other: first false and true, then
        // true and false.
        for (value in listOf(false, true)) {
            UnityBridge.setHasUserConsent(value)
            UnityBridge.setDoNotSell(!value)
            // AppLovin writes its flags in the background.
            idleUntil { AppLovinPrivacySettings.hasUserConsent(activity) == value && AppLovinPrivacySettings.isDoNotSell(activity) == !value }
            assertEquals(ConsentSnapshot(value, !value), snapshot())
        }
        // A CMP that answers AppLovin directly wins over the value set through the SDK.
        AppLovinPrivacySettings.setHasUserConsent(false, activity)
        // After the loop, consent is true and do-not-sell false. AppLovin's own consent set to
        // false therefore makes the snapshot false, false.
        idleUntil { snapshot() == ConsentSnapshot(false, false) }
    }

    @Test
    fun tcfStatusesAreOneZeroOrMinusOne() {
        // What a CMP stores (no purposes), written where AppLovin's TCF reader watches: Robolectric gives each test
        // new preference objects, and AppLovin keeps the one it found at its start.
        val tcf = AppLovinSdk.getInstance(activity).a().j0()
        (tcf.javaClass.declaredFields.first { it.type == SharedPreferences::class.java }.apply { isAccessible = true }.get(tcf) as SharedPreferences).edit()
            .putString("IABTCF_VendorConsents", "10")
            .putString("IABTCF_AddtlConsent", "2~89~dv.12")
            .commit()
        // commit writes at once; idle then runs whatever the change posted to the main looper.
        idle()
        // Vendor 1 reads as consented and vendor 2 as not.
        assertEquals(listOf(1, 0), listOf(1, 2).map { UnityBridge.getTcfVendorConsentStatus(it) })
        // An id that does not appear in the stored string, such as 7, gives -1.
        assertEquals(listOf(1, 0, -1), listOf(89, 12, 7).map { UnityBridge.getAdditionalConsentStatus(it) })
        // No purposes or special features were stored, so both read -1.
        assertEquals(listOf(-1, -1), listOf(UnityBridge.getPurposeConsentStatus(1), UnityBridge.getSpecialFeatureOptInStatus(1)))
    }

    @Test
    fun cmpForAnExistingUserHandsOnTheErrorMessage() {
        val messages = CopyOnWriteArrayList<String?>()
        // No CMP is integrated in this host, so showing one for an existing user completes with an
        // error message instead.
        assertFalse(UnityBridge.hasSupportedCmp())
        UnityBridge.showCmpForExistingUserWithCallback(object : GarsavanAdsShowCmpCallback {
            override fun onComplete(errorMessage: String?) { messages += errorMessage }
        })
        idleUntil { messages.isNotEmpty() }
        assertEquals(listOf("A supported CMP is not integrated"), messages)
    }

    @Test
    fun maxFunctionsReachAppLovinAndLoggingSwitches() {
        val settings = AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()).settings
        UnityBridge.setMuted(true)
        UnityBridge.setExtraParameter("test_key", "on")
        // Mute and the extra parameter land in AppLovin's own SDK settings.
        assertTrue(settings.isMuted && UnityBridge.isMuted())
        assertEquals("on", settings.extraParameters["test_key"])
        UnityBridge.setMuted(false)
        assertFalse(UnityBridge.isMuted())
        // True once ensureInitialized has completed without an error.
        assertTrue(UnityBridge.isSuccessfullyInitialized())
        assertFalse(UnityBridge.isTablet())

        // MAX's review listener feeds the reporter that the MAX functions hold; null removes Unity's listener.
        val creativeIds = CopyOnWriteArrayList<String?>()
        UnityBridge.setAdReviewCreativeIdListener(object : UnityAdReviewListener {
            override fun onCreativeIdGenerated(creativeId: String?, ad: GarsavanAd) { creativeIds += creativeId }
        })
        // The reporter is read by reflection from the MAX functions object; what it reports is
        // what the Unity listener receives.
        val reporter = ApplovinFunctions::class.java.getDeclaredField("reviewReporter").apply { isAccessible = true }.get(GarsavanSdk.getAds().getMax()) as AppLovinAdReviewReporter
        reporter.report("creative-1", GarsavanAdInternal.createEmptyGarsavanAd())
        UnityBridge.setAdReviewCreativeIdListener(null)
        reporter.report("creative-2", GarsavanAdInternal.createEmptyGarsavanAd())
        // Only the report made while the listener was set arrives.
        assertEquals(listOf("creative-1"), creativeIds)

        // Each pass switches logging and then logs, so only the line logged while logging is
        // enabled reaches the log.
        for (enabled in listOf(true, false)) {
            UnityBridge.setLogEnabled(enabled)
            GarsavanLogger.info("UnityBridgeTest", "logs $enabled")
        }
        assertEquals(listOf("logs true"), ShadowLog.getLogsForTag("UnityBridgeTest").map { it.msg })
    }

    @Test
    fun initJsonIsReadAndBadJsonStopsBeforeTheSdk() {
        val config = UnityBridge.parseInitConfig("""{"apiKey":"k","appId":"a","userId":null,"parameters":{"customDomain":"http://127.0.0.1:1","blank":" ","obj":{},"n":3}}""")
        // A null userId stays null. Among the parameters, blank strings and objects are dropped,
        // and the number becomes the string "3".
        assertEquals(GarsavanInitConfig("k", "a", null, mapOf("customDomain" to "http://127.0.0.1:1", "n" to "3")), config)
        val calls = CopyOnWriteArrayList<String?>()
        val callback = object : GarsavanInitCallback {
            override fun onInitializationComplete(errorMessage: String?) { calls += errorMessage }
        }
        val valid = """{"apiKey":"k","appId":"demo-app"}"""
        // Empty text, an object without keys, a missing appId, a JSON array and an unknown
        // mediation type each throw.
        for ((init, mediation) in listOf("" to null, "{}" to null, """{"apiKey":"k"}""" to null, "[1]" to null, valid to """{"mediationType":"Other","key":"x"}""")) {
            assertThrows(Exception::class.java) { UnityBridge.initializeWithUnitySdkVersion(init, mediation, callback, null, null, null) }
        }
        idle()
        // Each failure is thrown to the caller, and the init callback is never called.
        assertTrue(calls.isEmpty())
    }

    private fun content() = activity.findViewById<ViewGroup>(android.R.id.content)!!

    /**
     * Truncated to an integer, so at a density of 2.625 the dp values here are computed with 2.
     */
    private fun density() = activity.resources.displayMetrics.density.toInt()

    /** The ad views in the overlays (one per UnityBanners) over the content. */
    private fun adViews(): List<View> = (0 until content().childCount).flatMap { i ->
        (content().getChildAt(i) as ViewGroup).let { overlay -> (0 until overlay.childCount).map(overlay::getChildAt) }
    }

    /**
     * Compares both the view's frame in dp and the layout JSON with the same four numbers; JSON
     * values are truncated to Int.
     */
    private fun assertFrame(view: View, x: Int, y: Int, width: Int, height: Int, layoutJson: String) {
        val d = density()
        assertEquals(listOf(x, y, width, height), listOf(view.left / d, view.top / d, view.width / d, view.height / d))
        val json = JSONObject(layoutJson)
        assertEquals(listOf(x, y, width, height), listOf("x", "y", "width", "height").map { json.getDouble(it).toInt() })
    }

    /** The extra or local extra parameters that MAX keeps for [view]'s next load. */
    @Suppress("UNCHECKED_CAST")
    private fun maxParameters(view: MaxAdView, field: String): Map<String, Any?> {
        // Finds MaxAdView's MaxAdViewImpl field by its type, then reads the named map field of
        // class a from that object.
        val impl = MaxAdView::class.java.declaredFields.first { it.type == MaxAdViewImpl::class.java }.apply { isAccessible = true }.get(view)
        return com.applovin.impl.mediation.ads.a::class.java.getDeclaredField(field).apply { isAccessible = true }.get(impl) as Map<String, Any?>
    }

    companion object {
        /** The host's Activity; UnityBridge's banner managers keep the first one they see. */
        private lateinit var activity: Activity
        /**
         * Null until the first init; once set, it tells later tests that the SDK is initialized.
         */
        private var backend: BackendStandIn? = null

        /**
         * Up to seconds × 50 rounds, each advancing the looper clock 20 ms and sleeping 20 ms. The
         * default of 20 thus allows 20 s of looper time and at least 20 s of real time before it
         * throws.
         */
        fun idleUntil(seconds: Int = 20, done: () -> Boolean) {
            for (i in 0 until seconds * 50) {
                if (done()) return
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
            throw AssertionError("condition not met in $seconds s")
        }

        /**
         * Runs everything due on the main looper within the next 100 ms of its clock.
         */
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        /** The host's part once per JVM (the SDK is a process singleton): network, APK path, Activity, stand-in, init. */
        fun ensureInitialized() {
            val app = RuntimeEnvironment.getApplication()
            // Set on every call, before the early return, so each test's application gets an APK
            // path.
            app.applicationInfo.sourceDir = File.createTempFile("base", ".apk").path
            if (backend != null) {
                // Later tests only point Unity back at the Activity kept from the first.
                UnityPlayer.currentActivity = activity
                return
            }
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            // Gives the active network the INTERNET capability.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
            activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            UnityPlayer.currentActivity = activity
            val standIn = BackendStandIn().start().also { backend = it }
            val done = CopyOnWriteArrayList<String?>()
            UnityBridge.initializeWithUnitySdkVersion(
                """{"apiKey":"test-key","appId":"demo-app","userId":"unity-test-user","parameters":{"customDomain":"${standIn.url}"}}""",
                """{"mediationType":"MAX","key":"${"0123456789abcdef".repeat(5)}0123ab"}""",
                object : GarsavanInitCallback { override fun onInitializationComplete(errorMessage: String?) { done += errorMessage } },
                null, null, "6000.0.30f1",
            )
            idleUntil { done.isNotEmpty() }
            // A single null message means init succeeded.
            assertEquals(listOf(null), done)
        }
    }
}
