package example

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinPrivacySettings
import com.garsavan.GarsavanInitCallback
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanAdsShowCmpCallback
import com.garsavan.unity_bridge.UnityAdReviewListener
import com.garsavan.unity_bridge.UnityBridge
import com.unity3d.player.UnityPlayer
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.BackendStandIn

/**
 * com.garsavan as a Unity game runs it. The host's part: an Activity with network, UnityPlayer.currentActivity,
 * the APK path AppLovin reads, the backend's stand-in. Then UnityBridge is called from a "Unity" thread with
 * Unity's callbacks as proxies (as AndroidJavaProxy is), printing each callback and return value.
 */
fun runUnityExample() {
    val app = RuntimeEnvironment.getApplication()
    // createTempFile creates an empty file, so the APK path that is read exists on disk.
    app.applicationInfo.sourceDir = File.createTempFile("base", ".apk").path
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    // Gives the active network the INTERNET capability, so connectivity checks in the SDKs see a
    // usable network.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    // setup() takes the Activity through create, start and resume, so it has a content view for
    // ads to be attached to.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    UnityPlayer.currentActivity = activity
    // Its url becomes the customDomain in the init JSON; its events and received lists are read at
    // the end.
    val backend = BackendStandIn().start()

    val calls = CopyOnWriteArrayList<String>()
    // Runs seconds × 50 rounds of 20 ms looper idle plus 20 ms sleep; the default 20 gives 1000
    // rounds. It returns quietly on timeout. waitFor(1) { false } therefore always works as a
    // fixed one-second pause that lets posted UI work run.
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        for (i in 0 until seconds * 50) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
    // A single named thread, so every bridge call comes from the same thread that is not the main
    // thread, as calls from a Unity script do.
    val unityThread = Executors.newSingleThreadExecutor { Thread(it, "UnityMain") }
    // The future is awaited through waitFor, so work that the block posts to the main thread can
    // run while the block waits for it. get() rethrows a failure from the block. Unit results are
    // not printed; any other value is printed as "name -> value".
    fun <T> unity(name: String, block: () -> T): T {
        val result = unityThread.submit(block).also { waitFor { it.isDone } }.get()
        if (result !is Unit) println("$name -> $result")
        return result
    }
    fun waitCall(prefix: String) = waitFor { calls.any { it.startsWith(prefix) } }
    // Object methods are answered locally, so the proxy can be logged and compared. Every other
    // method is recorded and printed as "name.method(args)" and returns null.
    fun <T> callback(type: Class<T>, name: String): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when (method.name) {
            "toString" -> name
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.get(0)
            else -> "$name.${method.name}(${args.orEmpty().joinToString()})".let { calls += it; println(it); null }
        }
    })
    // Treats the last child of the content view as the ad overlay and describes every child of it,
    // not only the named ad; the id is just a label. Positions and sizes are converted to dp by
    // dividing by density, so with density 2, a left edge of 32 px prints as 16.0 dp.
    val bannerLayout = { id: String ->
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val overlay = content.getChildAt(content.childCount - 1) as ViewGroup
        val d = activity.resources.displayMetrics.density
        (0 until overlay.childCount).map { overlay.getChildAt(it) }.joinToString { v ->
            "$id in content: $v visibility=${v.visibility} at (${v.left / d}, ${v.top / d}) ${v.width / d}x${v.height / d} dp background=${(0 until (v as ViewGroup).childCount).mapNotNull { (v.getChildAt(it).background as? ColorDrawable)?.color?.let(Integer::toHexString) }} placement=${(v as? MaxAdView)?.placement}"
        }
    }

    // Logging on; consent set before init waits for the mediation SDK.
    unity("setLogEnabled(true)") { UnityBridge.setLogEnabled(true) }
    unity("getNativeSdkVersion") { UnityBridge.getNativeSdkVersion() }
    // Set before init, so the AppLovin consent printed after init shows whether values given early
    // reach the mediation SDK.
    unity("setHasUserConsent(true), setDoNotSell(false)") { UnityBridge.setHasUserConsent(true); UnityBridge.setDoNotSell(false) }

    // Init with MAX (a key of a real key's length: AppLovin refuses a short one) and the stand-in as custom
    // domain. The CMP flow stays off: AppLovin's flow reads its own Android resources, which this build (no resource
    // processing) lacks, and its init would not end; ApplovinInitializerTest checks that its settings reach AppLovin.
    unity("initializeWithUnitySdkVersion") {
        // The MAX key is 16 × 5 + 6 = 86 characters long. The second JSON sets the CMP flow's
        // "enabled" to "false", so the cmpFlow proxy is passed but the flow it reports on is not
        // run.
        UnityBridge.initializeWithUnitySdkVersion(
            """{"apiKey":"unity-api-key","appId":"demo-app","userId":"unity-player-1","parameters":{"customDomain":"${backend.url}"}}""",
            """{"mediationType":"MAX","key":"${"0123456789abcdef".repeat(5)}0123ab"}""",
            callback(GarsavanInitCallback::class.java, "init"),
            """{"enabled":"false","showTermsAndPrivacyPolicyAlertInGdpr":"true","privacyPolicyUri":"https://example.com/privacy","termsOfServiceUri":"https://example.com/terms","debugUserGeography":"gdpr"}""",
            callback(GarsavanAdsShowCmpCallback::class.java, "cmpFlow"),
            "6000.0.30f1",
        )
    }
    // Blocks until the init callback fires, so the loads below run on an initialized SDK.
    waitCall("init.")
    println("AppLovin consent: hasUserConsent=${AppLovinPrivacySettings.hasUserConsent(app)} doNotSell=${AppLovinPrivacySettings.isDoNotSell(app)}")

    // Analytics.
    unity("analytics") {
        UnityBridge.logPurchaseEvent("gems_100", "USD", 4.99, "SUCCESS", null, "order-1", """{"store":"play"}""")
        UnityBridge.logSessionStartEvent("""{"level":3}""")
        // The null arguments here and in logImpressionEvent exercise the optional fields.
        UnityBridge.logInstallEvent(null)
        UnityBridge.logImpressionEvent(0.012, "BANNER", "MAX", "AppLovin", "menu", null)
        UnityBridge.logCustomEvent("levelUp", """{"level":4}""")
        UnityBridge.logFullStateUpdateEvent("""{"coins":120,"vip":false}""")
        UnityBridge.logPartialStateUpdateEvent("""{"coins":80}""")
        UnityBridge.trackEvent("level_up", """{"level":4}""")
    }

    // Loads and shows.
    unity("setInterstitialExtraParameter") { UnityBridge.setInterstitialExtraParameter("inter-main", "disable_auto_retries", "true") }
    // Both loads are started before either callback is awaited, so they run at the same time.
    unity("loadInterstitial") { UnityBridge.loadInterstitial("inter-main", callback(GarsavanAdsLoadCallback::class.java, "inter")) }
    unity("loadRewarded(floor 2.5)") { UnityBridge.loadRewarded("rewarded-main", 2.5, callback(GarsavanAdsLoadCallback::class.java, "rewarded")) }
    waitCall("inter.")
    waitCall("rewarded.")
    unity("isInterstitialReady") { UnityBridge.isInterstitialReady("inter-main") }
    unity("isRewardedReady") { UnityBridge.isRewardedReady("rewarded-main") }
    // Shown only after the interstitial's load callback has arrived.
    unity("showInterstitial") { UnityBridge.showInterstitial("inter-main", "menu", null, callback(GarsavanAdsShowCallback::class.java, "interShow")) }
    waitCall("interShow.")

    // A banner at a named position, then moved, resized, hidden and destroyed; an MREC at coordinates.
    unity("createBannerWithPosition(bottom_center)") { UnityBridge.createBannerWithPosition("banner-main", "bottom_center", callback(GarsavanAdsAdViewCallback::class.java, "banner")) }
    // The banner settings are applied before showBanner, so the first layout printed reflects
    // them.
    unity("banner settings") {
        UnityBridge.setBannerBackgroundColor("banner-main", "#FF202020")
        UnityBridge.setBannerPlacement("banner-main", "menu")
        UnityBridge.setBannerCustomData("banner-main", "custom-1")
        UnityBridge.setBannerExtraParameter("banner-main", "adaptive_banner", "true")
        UnityBridge.setBannerLocalExtraParameter("banner-main", "amazon_ad_response", """{"slot":"b1"}""")
        UnityBridge.showBanner("banner-main")
    }
    waitCall("banner.")
    // The bridge's own layout answer is printed first, then the actual views, so the two can be
    // compared.
    unity("getBannerLayout") { UnityBridge.getBannerLayout("banner-main") }
    println(bannerLayout("banner-main"))
    unity("updateBannerPosition(top_right), setBannerWidth(300)") { UnityBridge.updateBannerPosition("banner-main", "top_right"); UnityBridge.setBannerWidth("banner-main", 300f) }
    // Gives the move and the new width time to be laid out before they are read again.
    waitFor(1) { false }
    unity("getBannerLayout") { UnityBridge.getBannerLayout("banner-main") }
    println(bannerLayout("banner-main"))
    unity("updateBannerPositionCoordinates(16, 40)") { UnityBridge.updateBannerPositionCoordinates("banner-main", 16.0, 40.0) }
    unity("getAdaptiveBannerHeight(320)") { UnityBridge.getAdaptiveBannerHeight(320.0) }
    // hideBanner runs last, so the layout printed after the pause shows the banner's visibility
    // once hidden.
    unity("stop/startBannerAutoRefresh, loadBanner, hideBanner") {
        UnityBridge.stopBannerAutoRefresh("banner-main"); UnityBridge.startBannerAutoRefresh("banner-main")
        UnityBridge.loadBanner("banner-main"); UnityBridge.hideBanner("banner-main")
    }
    waitFor(1) { false }
    println(bannerLayout("banner-main"))
    unity("destroyBanner") { UnityBridge.destroyBanner("banner-main") }
    unity("createMrecWithCoords(20, 100)") { UnityBridge.createMrecWithCoords("mrec-main", 20.0, 100.0, callback(GarsavanAdsAdViewCallback::class.java, "mrec")) }
    unity("showMrec, setMrecPlacement, setMrecCustomData, setMrecExtraParameter") {
        UnityBridge.showMrec("mrec-main"); UnityBridge.setMrecPlacement("mrec-main", "shop")
        UnityBridge.setMrecCustomData("mrec-main", "custom-2"); UnityBridge.setMrecExtraParameter("mrec-main", "k", "v")
        UnityBridge.setMrecLocalExtraParameter("mrec-main", "k2", "[1,2]")
    }
    waitCall("mrec.")
    unity("getMrecLayout") { UnityBridge.getMrecLayout("mrec-main") }
    // bannerLayout also works for the MREC, since it lists whatever the overlay holds.
    println(bannerLayout("mrec-main"))
    unity("updateMrecPosition(centered)") { UnityBridge.updateMrecPosition("mrec-main", "centered") }
    unity("getMrecLayout") { UnityBridge.getMrecLayout("mrec-main") }
    unity("hideMrec, destroyMrec") { UnityBridge.hideMrec("mrec-main"); UnityBridge.destroyMrec("mrec-main") }

    // Privacy, CMP and TCF.
    unity("setHasUserConsent(false), setDoNotSell(true)") { UnityBridge.setHasUserConsent(false); UnityBridge.setDoNotSell(true) }
    println("AppLovin consent: hasUserConsent=${AppLovinPrivacySettings.hasUserConsent(app)} doNotSell=${AppLovinPrivacySettings.isDoNotSell(app)}")
    unity("hasSupportedCmp") { UnityBridge.hasSupportedCmp() }
    unity("showCmpForExistingUserWithCallback") { UnityBridge.showCmpForExistingUserWithCallback(callback(GarsavanAdsShowCmpCallback::class.java, "cmp")) }
    waitCall("cmp.")
    // The four status values are returned as one list, so they print on one line.
    unity("TCF vendor 755, additional 89, purpose 1, special feature 1") {
        listOf(UnityBridge.getTcfVendorConsentStatus(755), UnityBridge.getAdditionalConsentStatus(89), UnityBridge.getPurposeConsentStatus(1), UnityBridge.getSpecialFeatureOptInStatus(1))
    }

    // MAX functions.
    unity("setAdReviewCreativeIdListener, setExtraParameter, setMuted(true)") {
        UnityBridge.setAdReviewCreativeIdListener(callback(UnityAdReviewListener::class.java, "adReview"))
        UnityBridge.setExtraParameter("test_key", "test_value"); UnityBridge.setMuted(true)
    }
    unity("isMuted") { UnityBridge.isMuted() }
    unity("isTablet") { UnityBridge.isTablet() }
    unity("isSuccessfullyInitialized") { UnityBridge.isSuccessfullyInitialized() }
    unity("getCountryCode") { UnityBridge.getCountryCode() }
    unity("getConsentDialogState") { UnityBridge.getConsentDialogState() }
    unity("showMediationDebugger") { UnityBridge.showMediationDebugger() }
    unity("setLogEnabled(false)") { UnityBridge.setLogEnabled(false) }

    // Waits up to 15 s for at least five bid responses. The type is compared against a quoted
    // string because its string form keeps the JSON quotes.
    waitFor(15) { backend.events.count { it["type"].toString() == "\"bidResponse\"" } >= 5 }
    // Prints selected fields of each bid response; a field that is missing prints as null.
    backend.events.filter { it["type"].toString() == "\"bidResponse\"" }.forEach { e ->
        println("backend bidResponse: " + listOf("cpmFloorAdUnitId", "adFormat", "isFilled", "unfilledReason", "hasUserConsent", "doNotSell").joinToString { "$it=${e[it]}" })
    }
    // Totals the requests and counts events by their type string.
    println("backend: ${backend.received.size} requests, events ${backend.events.groupingBy { it["type"].toString() }.eachCount()}")
    // Stops the Unity thread and the backend only after all bridge calls and backend reads are
    // done.
    unityThread.shutdown()
    backend.stop()
}
