package com.garsavan.testing

import android.app.Activity
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.adapter.AdInstanceManager
import com.garsavan.ads.internal.adapter.AdInstanceManagerImpl
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.FullscreenAdapterImpl
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.backend.model.AdFormats
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.ads.internal.service.AdRulesImpl
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.IngestHost
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigInitResult
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.AttributesProvider
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStandIn

/** One ad unit at a fake ad network: its loads fill or not, and its show events are sent by the test. */
internal class FakeAd(
    override val adUnitId: String,
    override val adFormat: String,
    override var bidFloor: Double,
    override var overrideBidFloor: Double?,
    override val isFallback: Boolean,
    @Volatile var fills: Boolean,
) : FullscreenAd {
    /**
     * Set by a load to its fill result and cleared by every show, so a second show needs a new
     * load.
     */
    @Volatile override var isReady = false
    @Volatile var loads = 0
    @Volatile var shows = 0
    /** The bid-floor override of the last load. */
    @Volatile var loadedOverride: Double? = null
    /**
     * No replay and no buffer. An event sent while nothing collects the flow from showAd is
     * dropped, and with collectors present, send suspends until each has taken it.
     */
    private val events = MutableSharedFlow<ShowEvent>()

    /**
     * Follows the current bid floor: a floor of 2.5 reports 0.0025, and the value changes after
     * updateBidFloor.
     */
    override val revenue: Double get() = bidFloor / 1000
    override val networkName = "FakeNetwork"
    override val placementTag: String? = null
    override val creativeId = "creative-$adUnitId"
    override val latency = 5L
    override val networkPlacement: String? = null
    override val revenuePrecision = "exact"
    override val waterfallInfo: GarsavanAdWaterfallInfo? = null
    override var requestId: String? = null
    override var adLoadId: String? = null
    /**
     * Follows fills when read, not the outcome of the last load, so changing fills changes this
     * error at once. An unfilled ad reports code 204.
     */
    override val loadError get() = if (fills) null else GarsavanAdError("no fill", adUnitId, code = 204)
    override val loadErrorMsg get() = loadError?.message
    override val showErrorMsg: String? = null
    override var consentSnapshot: ConsentSnapshot? = null
    override val invalidationCount = MutableStateFlow(0)

    /**
     * Records the override in force at this load and the ids passed in, and succeeds exactly when
     * fills is true. The load count grows even on a no-fill.
     */
    override suspend fun loadAd(adLoadId: String?, requestId: String): Boolean {
        loads++
        loadedOverride = overrideBidFloor
        this.adLoadId = adLoadId
        this.requestId = requestId
        isReady = fills
        return fills
    }

    /**
     * Every show returns the same flow, so events from send reach whichever show is being
     * collected.
     */
    override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        shows++
        isReady = false
        return events
    }

    /** What the ad network reports while this ad is shown. */
    fun send(event: (FakeAd) -> ShowEvent) = runBlocking { events.emit(event(this@FakeAd)) }

    /**
     * Changes what later loads record in loadedOverride and what revenue reports; loadedOverride
     * keeps the value of the last load until then.
     */
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override fun destroy() = Unit
    override fun setLocalExtraParameter(key: String, value: Any?) = Unit
    override fun setExtraParameter(key: String, value: String?) = Unit
}

/**
 * The project's AdInstanceManagerImpl (loading, CPM ranking) with [FakeAd]s in place of MAX ads;
 * units named in [unfilled] never fill.
 */
internal class FakeAdInstances(config: ConfigRepository, private val unfilled: Set<String>) :
    AdInstanceManager by AdInstanceManagerImpl(
        GarsavanMediationInfo.GarsavanMediationType.MAX, RuntimeEnvironment.getApplication(), UniqueIdGenerator(), {}, config,
    ) {
    // Concurrent maps of this class; createOrGetAdInstance fills them and ad reads them.
    override val interstitialInstances: MutableMap<String, FullscreenAd> = ConcurrentHashMap()
    override val rewardedInstances: MutableMap<String, FullscreenAd> = ConcurrentHashMap()

    // Looks in both maps and casts the result; an id that was never created fails here.
    fun ad(adUnitId: String) = (interstitialInstances[adUnitId] ?: rewardedInstances[adUnitId]) as FakeAd

    // Rewarded ads go to the rewarded map and every other format goes to the interstitial map.
    // getOrPut keeps the first FakeAd per unit id, so later calls return it with the bid floors it
    // was created with. Its initial fill comes from unfilled.
    override fun createOrGetAdInstance(
        adUnits: List<AdUnit>, adFormatType: GarsavanAdFormatType, placementFormat: GarsavanAdFormatType, loadingStrategy: String,
    ): List<FullscreenAd> = adUnits.map { unit ->
        (if (adFormatType == GarsavanAdFormatType.REWARD) rewardedInstances else interstitialInstances).getOrPut(unit.adUnitId) {
            FakeAd(unit.adUnitId, adFormatType.name, unit.bidFloor, unit.overrideBidFloor, unit.isFallback, unit.adUnitId !in unfilled)
        }
    }
}

/** The backend config of one user: group, trial strategy and display rules. */
internal class FakeConfig(
    override val isHoldout: Boolean,
    override val strategy: Strategy?,
    override val adFormats: AdFormats?,
) : ConfigRepository {
    /**
     * Always FRESH, with no mediation settings and no registered units.
     */
    override val initOutcome = InitOutcome.FRESH
    /**
     * Falls back to "session-request" when there is no strategy or its requestId is null.
     */
    override val requestId get() = strategy?.requestId ?: "session-request"
    override val mediationSettings: MediationSettings? = null
    override val registeredAdUnits: AdUnitsRegistered? = null
    /**
     * Fixed at 1 and never changed here.
     */
    override val strategyUpdates = MutableStateFlow(1)
    /**
     * All values are given at construction, so init is not expected; calling it throws.
     */
    override suspend fun init(): ConfigInitResult = throw UnsupportedOperationException("the fake is set up already")
    override suspend fun refreshCache() = Unit
}

/** A mediation SDK that is initialized. */
internal object InitializedMediation : MediationInitializer {
    override val countryCode = "US"
    /**
     * Reports initialized from the start, and initializeSdk succeeds without doing anything.
     */
    override val initializationState = MutableStateFlow(true)
    override suspend fun initializeSdk(key: String, userId: String) = Result.success(Unit)
}

private val rigBackend by lazy { BackendStandIn().start() }

/**
 * Fixed environment attributes. Session refreshes and activity updates do nothing, so the
 * attributes never change between events.
 */
private object RigAttributes : AttributesProvider {
    override suspend fun get() = EnvironmentAttributes(
        "1.0", "test", null, "android", "15", "test", "robolectric", "robolectric", "phone", 0, "en-US", "UTC", "US",
        null, null, 1, 0,
    )
    override suspend fun refreshSession() = Unit
    override suspend fun updateActivityTime() = Unit
}

/**
 * The fullscreen ads of one user, joined as DependencyContainer joins them (adapter, continuous
 * loading, loaders, ad rules, events to the backend stand-in), over [FakeAdInstances].
 */
internal class FullscreenAdsRig(
    isHoldout: Boolean,
    strategy: Strategy? = null,
    adFormats: AdFormats? = null,
    unfilled: Set<String> = emptySet(),
    trialLoadTimeoutMillis: Long = 1_500,
) {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * IO threads under a SupervisorJob, so one failed child coroutine does not cancel the rig's
     * other work.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    val config = FakeConfig(isHoldout, strategy, adFormats)
    val instances = FakeAdInstances(config, unfilled)
    private val events = EventRepository(
        EventsApiClient(
            scope, "test-key", listOf(IngestHost("primary", rigBackend.url)), SystemTimeProvider(),
            ApplicationLifecycleObserver(scope, ProcessLifecycleOwner.get().lifecycle),
            appId = "demo-app", sdkVersion = "test", userId = "rig-user",
        ),
        "demo-app", SystemTimeProvider(), "rig-user", "test", RigAttributes,
    )
    private val info = GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.MAX, "sdk-key")
    /**
     * Continuous loading runs over the same instances and config as the adapter; the trial load
     * timeout, 1_500 ms by default, is handed to the adapter unchanged.
     */
    private val adapter = FullscreenAdapterImpl(
        scope, config, instances, ContinuousLoadingStrategy(scope, instances, config, ConnectivityMonitor(app)), trialLoadTimeoutMillis,
    )
    /**
     * One loader per format; both report country US and mediation MAX.
     */
    private fun loader(format: GarsavanAdFormatType) = FullscreenAdLoader(scope, events, adapter, format, { "US" }, "MAX", config)
    /**
     * Assembled like the SDK's facade, with both loaders and ad rules fed from the FakeConfig's
     * adFormats.
     */
    val ads = GarsavanAdsImpl(
        app, ApplovinFunctions(app, { AppLovinSdk.getInstance(app) }, info), scope, events, InitializedMediation, adapter,
        loader(GarsavanAdFormatType.INTER), loader(GarsavanAdFormatType.REWARD), UniqueIdGenerator(), config, info,
        adRules = AdRulesImpl(SystemTimeProvider()) { config.adFormats },
    )
}

/** Records the load and show callbacks in order, with the last error and the revenue callback's thread. */
internal class Callbacks : GarsavanAdsLoadCallback, GarsavanAdsShowCallback {
    /**
     * Copy-on-write, so callbacks from other threads can append while the test reads them in
     * order.
     */
    val calls = CopyOnWriteArrayList<String>()
    /**
     * Holds only the last load or show error; each new one overwrites the previous.
     */
    @Volatile var error: GarsavanAdError? = null
    /**
     * The thread of the last revenue callback, so a test can check where it was delivered.
     */
    @Volatile var revenueThread: Thread? = null

    override fun onAdLoadSuccess(ad: GarsavanAd) { calls += "loaded ${ad.adUnitId}" }
    override fun onAdLoadFailed(error: GarsavanAdError) { this.error = error; calls += "loadFailed" }
    override fun onAdShowSuccess(ad: GarsavanAd) { calls += "shown ${ad.adUnitId}" }
    override fun onAdClicked(ad: GarsavanAd) { calls += "clicked" }
    override fun onAdRevenuePaid(ad: GarsavanAd) { revenueThread = Thread.currentThread(); calls += "revenue" }
    override fun onAdRewarded(ad: GarsavanAd) { calls += "rewarded ${ad.adFormat}" }
    override fun onAdHidden(ad: GarsavanAd) { calls += "hidden" }
    override fun onAdShowFailed(ad: GarsavanAd, error: GarsavanAdError) { this.error = error; calls += "showFailed" }
}
