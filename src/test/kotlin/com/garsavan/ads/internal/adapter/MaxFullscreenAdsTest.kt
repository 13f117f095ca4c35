package com.garsavan.ads.internal.adapter

import android.app.Activity
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxInterstitialAd
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanAdFormatType.REWARD
import com.garsavan.ads.GarsavanAdsExpirationCallback
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.adapter.applovin.AppLovinExpirationReporter
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.testing.FakeConfig
import com.garsavan.testing.hostActivity
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Expired-ad reloads and per-unit extras: MAX interstitials as AdInstanceManagerImpl builds them. */
@RunWith(RobolectricTestRunner::class)
class MaxFullscreenAdsTest {
    /** The MAX SDK's interstitial, recording what the project hands it. */
    private class RecordingMaxInterstitial(adUnitId: String) : MaxInterstitialAd(adUnitId, RuntimeEnvironment.getApplication()) {
        /**
         * Each setter only records the value, so these maps show exactly what the adapter
         * forwarded to the MAX ad.
         */
        val extras = mutableMapOf<String, String?>()
        val localExtras = mutableMapOf<String, Any?>()
        var onExpiry: MaxAdExpirationListener? = null
        var destroyed = false
        override fun setExtraParameter(key: String, value: String?) { extras[key] = value }
        override fun setLocalExtraParameter(key: String, value: Any?) { localExtras[key] = value }
        /**
         * Captured so the test can fire MAX's expiry callback by hand.
         */
        override fun setExpirationListener(listener: MaxAdExpirationListener?) { onExpiry = listener }
        /**
         * super.destroy() still runs, so the SDK ad is torn down as usual.
         */
        override fun destroy() { destroyed = true; super.destroy() }
    }

    /**
     * Every interstitial the provider builds, in order; last() is the one from the newest manager.
     */
    private val made = mutableListOf<RecordingMaxInterstitial>()

    private lateinit var activity: Activity

    @Before
    fun host() { activity = hostActivity() }

    private fun manager(isHoldout: Boolean, reporter: AppLovinExpirationReporter? = null) = AdInstanceManagerImpl(
        GarsavanMediationType.MAX, RuntimeEnvironment.getApplication(), UniqueIdGenerator(), {}, FakeConfig(isHoldout, null, null),
        expirationReporter = reporter, maxInterstitialProvider = { id -> RecordingMaxInterstitial(id).also { made += it } },
    )

    /** Creates the unit's instance and touches it, which builds its MAX ad. */
    private fun AdInstanceManagerImpl.instance(adUnitId: String) =
        createOrGetAdInstance(listOf(AdUnit(adUnitId)), INTER, INTER, "test")!!.single().also { it.isReady }

    /**
     * A dynamic proxy stands in for MaxAd. Unlisted methods return null, which throws when a
     * method returns a primitive, so every primitive getter the adapter reads must be listed.
     */
    private fun maxAd(revenue: Double) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MaxAd::class.java)) { _, method, _ ->
        when (method.name) {
            "getRevenue" -> revenue
            "getRequestLatencyMillis" -> 0L
            "getFormat" -> MaxAdFormat.INTERSTITIAL
            "getAdUnitId" -> "inter-x"
            else -> null
        }
    } as MaxAd

    @Test
    fun expiredAdReloadedReachesTheCallbackForHoldoutUsersOnly() {
        // Both groups run the same reload; only whether the callback hears of it differs.
        for (isHoldout in listOf(true, false)) {
            val reloads = mutableListOf<Pair<Double?, Double?>>()
            val reporter = AppLovinExpirationReporter { isHoldout }
            reporter.interstitialCallback = object : GarsavanAdsExpirationCallback {
                override fun onExpiredAdReloaded(expiredAd: GarsavanAd, newAd: GarsavanAd) { reloads += expiredAd.revenue to newAd.revenue }
            }
            val ad = manager(isHoldout, reporter).instance("inter-x")
            made.last().onExpiry!!.onExpiredAdReloaded(maxAd(0.5), maxAd(0.7))
            // Runs whatever the reporter posted to the main looper before the assertion reads
            // reloads.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(if (isHoldout) listOf(0.5 to 0.7) else emptyList<Pair<Double?, Double?>>(), reloads)
            // In either group the instance takes the new ad's revenue, 0.7 replacing 0.5.
            assertEquals(0.7, ad.revenue)
        }
    }

    @Test
    fun aShowFailureReportedBeforeCollectionIsKeptAndDestroyReleasesTheMaxAd() {
        for (format in listOf(INTER, REWARD)) {
            val ad = manager(isHoldout = true).createOrGetAdInstance(listOf(AdUnit("unit-$format")), format, format, "test")!!.single()
            // Nothing is loaded: MAX reports the failure, here before the flow is collected.
            val flow = ad.showAd(activity, null, null)
            shadowOf(Looper.getMainLooper()).idle()
            // The failure was emitted before collection, so the flow must still hold it. The
            // timeout turns a lost event into a null that fails the assertion instead of a hang.
            val event = runBlocking { withTimeoutOrNull(5_000) { flow.first() } }
            assertTrue("$format: $event", event is ShowEvent.Failed)
            ad.destroy()
        }
        // Only the INTER pass goes through maxInterstitialProvider, so the single recorded ad is
        // that pass's ad.
        assertTrue(made.single().destroyed)
    }

    @Test
    fun holdoutExtrasWaitForTheirInstanceAndTrialExtrasAreDropped() {
        val holdout = manager(isHoldout = true)
        // Set before the instance exists, so the manager holds it and applies it when the MAX ad
        // is built.
        holdout.setExtraParameter(INTER, "inter-x", "early", "1")
        holdout.setLocalExtraParameter(INTER, "inter-x", "local", 3)
        holdout.instance("inter-x")
        holdout.setExtraParameter(INTER, "inter-x", "late", "2")
        assertEquals(mapOf("early" to "1", "late" to "2"), made.last().extras)
        assertEquals(mapOf<String, Any?>("local" to 3), made.last().localExtras)

        val trial = manager(isHoldout = false)
        trial.setExtraParameter(INTER, "inter-y", "early", "1")
        trial.instance("inter-y")
        trial.setExtraParameter(INTER, "inter-y", "late", "2")
        // In the trial group, extras set before and after the instance exists are both dropped.
        assertEquals(emptyMap<String, String?>(), made.last().extras)
    }
}
