/*
 * Builds and holds, in one process-wide singleton, the SDK's storage, networking, analytics and ad
 * objects. init sets the context and endpoints first, then storage, the session, event sending and
 * the event repository, then the remote debug log and analytics. Ad components are built only when
 * mediation info is given, either on the first call or on a later call that upgrades
 * analytics-only mode. Many components get lambdas such as { remoteDebugLog } or {
 * configRepository.isHoldout } instead of values, so they read fields that are assigned later or
 * replaced afterwards. Lateinit fields throw if read before init assigns them, and the ad fields
 * stay unset in analytics-only mode.
 */
package com.garsavan.internal.di

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.lifecycle.ProcessLifecycleOwner

import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanAnalytics
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.ConsentSnapshotProvider
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.internal.adapter.AdInstanceManagerImpl
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.FullscreenAdapterImpl
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.AppLovinExpirationReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInitializer
import com.garsavan.ads.internal.service.AdRulesImpl
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.AnalyticsImpl
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.IngestHost
import com.garsavan.internal.backend.IngestHostSelector
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.debug.AxiomDebugLogClient
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.debug.RemoteDebugLogImpl
import com.garsavan.internal.debug.UserSampler
import com.garsavan.internal.initialization.CustomDomain
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TestUserChecker
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.storage.LocalStorageImpl
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger

import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

@Suppress("ConstantConditions")
internal object DependencyContainer {
    /** Shared scope for analytics and non-ad services. SupervisorJob so one failure doesn't cancel others. */
    val sdkScope: CoroutineScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    /** Scope for ad components. */
    val adsScope: CoroutineScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    /**
     * Public lateinit handles. analytics is set by every completed init; garsavanAds and
     * applovinFunctions are set only once ad components are built.
     */
    lateinit var analytics: GarsavanAnalytics
    lateinit var garsavanAds: GarsavanAdsInternal
    lateinit var applovinFunctions: GarsavanApplovinFunctions
    /**
     * Always holds the application context, taken from whatever context init received, so no
     * Activity is retained here.
     */
    lateinit var context: Context
        private set

    lateinit var baseEndpoint: String
        private set
    /**
     * Built from baseEndpoint, so it is assigned right after baseEndpoint and before
     * EventsApiClient, which takes the list.
     */
    lateinit var ingestHosts: List<IngestHost>
        private set
    /**
     * The config from the first accepted init call; later calls are compared against it and never
     * replace it.
     */
    private var storedConfig: GarsavanInitConfig? = null

    /**
     * Synchronized, so two threads calling init at once cannot both pass the isInitialized check
     * and build two sets of components.
     */
    @Synchronized
    @Throws(UnsupportedEncodingException::class)
    fun init(
        context: Context,
        config: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        unitySdkVersion: String? = null,
    ) {
        // A repeat call after a completed init builds nothing new. Its only possible effect is
        // adding ads to a container that started in analytics-only mode.
        if (isInitialized) {
            // Compared with equals. A different config is logged but ignored, so endpoints and ids
            // from the first call stay in force.
            if (storedConfig != config) {
                GarsavanLogger.error(TAG, "init called with a different GarsavanInitConfig than the original; keeping the original config")
            }
            // The upgrade uses storedConfig, not the new config, so ad components share the app
            // id, api key and user id already used by analytics.
            if (mediationInfo != null && !isAdsInitialized && storedConfig != null) {
                GarsavanLogger.info(TAG, "Upgrading from analytics-only to full mode with ads")
                initializeAdsComponents(storedConfig!!, mediationInfo)
                isAdsInitialized = true
            }
            return
        }

        // Assigned before anything that can throw. If a later step throws, isInitialized stays
        // false and the next call starts over and overwrites these fields.
        storedConfig = config
        this.unitySdkVersion = unitySdkVersion
        GarsavanLogger.info(TAG, if (unitySdkVersion != null) "Garsavan SDK: native v2.5.4, unity v$unitySdkVersion" else "Garsavan SDK: v2.5.4")
        this.context = context.applicationContext

        // The lambda supplies the production endpoint for the app id. It only runs if
        // resolveEndpoint invokes it for the given parameters.
        baseEndpoint = CustomDomain.resolveEndpoint(config.parameters) { ProdOrDevEnvironment.PROD.provide(config.appId) }

        val primaryHost = "https://api-gateway.sdk-vendor.example"
        val relayHost = "https://relay.sdk-vendor.example"

        // Must run after baseEndpoint is set, because the host list is derived from it.
        ingestHosts = IngestHostSelector.hostsFor(
            baseEndpoint,
            primaryHost,
            relayHost,
        )

        // Track the resumed activity so ad components can reach the current foreground activity
        runCatching {
            val application = context.applicationContext as? Application
            if (application != null) {
                // Unregistering first keeps the same callback object from being registered twice
                // when init is retried after an earlier call threw before setting isInitialized.
                application.unregisterActivityLifecycleCallbacks(foregroundActivityTracker)
                application.registerActivityLifecycleCallbacks(foregroundActivityTracker)
                // Seeds the tracker with the calling Activity, because that Activity may already
                // be resumed and then its onActivityResumed has already passed.
                if (context is Activity) {
                    trackedActivityRef = WeakReference(context)
                }
                // A provider assigned by other code before init is kept; the default one is
                // installed only when none exists.
                if (currentActivityProvider == null) {
                    currentActivityProvider = { trackedActivityRef?.get() }
                }
            }
        }.onFailure { e ->
            GarsavanLogger.warn(TAG, "Failed to register ActivityLifecycleCallbacks: ${e.message}", e)
        }

        connectivityMonitor = ConnectivityMonitor(this.context)
        // If the persistent storage constructor throws, data is kept in memory only and is gone
        // when the process ends.
        storage = try {
            LocalStorageImpl(context)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "DataStore init failed, falling back to in-memory storage", e)
            InMemoryLocalStorage()
        }
        // The fallback session manager gets its own new in-memory storage, not the storage chosen
        // above, so session state is split from other stored data in that case.
        sessionManager = try {
            SessionManager(storage, timeProvider)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "SessionManager init failed, falling back to defaults", e)
            SessionManager(InMemoryLocalStorage(), timeProvider)
        }
        // remoteDebugLog is still Noop at this point. The lambda reads the field at call time, so
        // the client sees the logger assigned further down.
        eventsApiClient = EventsApiClient(
            sdkScope, config.apiKey, ingestHosts,
            timeProvider = timeProvider, applicationLifecycleObserver = applicationLifecycleObserver,
            localStorage = storage, connectivityMonitor = connectivityMonitor,
            appId = config.appId, sdkVersion = "2.5.4",
            userId = config.internalUserId,
            remoteDebugLog = { remoteDebugLog },
        )
        // Built after sessionManager, which it needs; the advertising-id provider caches its
        // lookup and runs work in sdkScope.
        deviceInfoProvider = DeviceInfoProvider(
            appContext = this.context,
            sessionManager = sessionManager,
            cachedGaidProvider = CachedGaidProvider(DefaultGaidProvider(context), sdkScope),
            unitySdkVersion = unitySdkVersion,
        )
        eventRepository = EventRepository(
            eventsApiClient, config.appId, timeProvider, config.internalUserId,
            version = "2.5.4",
            attributesProvider = deviceInfoProvider,
            uniqueIdGenerator = uniqueIdGenerator,
            isHoldoutProvider = { GarsavanSdk.smartFloors?.let { it.userGroup == GarsavanUserGroup.HOLDOUT } },
        )

        // Must follow eventRepository, which createRemoteDebugLog passes to the logger.
        remoteDebugLog = createRemoteDebugLog(config.appId, config.internalUserId)

        analytics = AnalyticsImpl(sdkScope, eventRepository)

        // In analytics-only mode isAdsInitialized stays false, which lets a later init call with
        // mediation info build the ad components.
        if (mediationInfo == null) {
            isInitialized = true
            return
        }

        initializeAdsComponents(config, mediationInfo)
        isAdsInitialized = true
        isInitialized = true
    }

    /**
     * Builds the ad object graph in dependency order: config fetching and caching, reporters,
     * AppLovin helpers, consent, the mediation initializer, the ad instance manager, the loading
     * strategy, the adapter, both format loaders, and finally garsavanAds. Several lambdas here
     * read fields such as configRepository and mediationInitializer that are assigned later in
     * this method, which works because they are evaluated only when called.
     */
    private fun initializeAdsComponents(config: GarsavanInitConfig, mediationInfo: GarsavanMediationInfo) {
        mediationType = mediationInfo.mediationType
        val mediationName = mediationInfo.mediationType.mediatorName
        configApiClient = ConfigApiClient(
            apiKey = config.apiKey, appId = config.appId,
            baseEndpoint = baseEndpoint, remoteDebugLog = { remoteDebugLog },
        )
        // The cache reuses the storage chosen in init, which may be the in-memory fallback, and is
        // keyed by the internal user id.
        val configCache = ConfigCache(storage, timeProvider, config.internalUserId)
        configRepository = ConfigRepositoryImpl(
            configApiClient = configApiClient, cacheManager = configCache,
            mediationType = mediationInfo.mediationType, userId = config.internalUserId,
            version = "2.5.4", unitySdkVersion = unitySdkVersion,
            timeZone = TimeZone.getDefault(), locale = Locale.getDefault(),
            timeProvider = timeProvider, deviceInfoProvider = deviceInfoProvider,
            isNetworkAvailable = { connectivityMonitor.isOnline() },
            uniqueIdGenerator = { uniqueIdGenerator() },
            remoteDebugLog = { remoteDebugLog },
        )
        // userCountryProvider reads mediationInitializer, which is assigned further down; the
        // lambda defers that read until a report is made.
        val appLovinAdReviewReporter = AppLovinAdReviewReporter(
            eventRepository = eventRepository,
            scope = adsScope,
            isHoldoutProvider = { configRepository.isHoldout },
            initOutcomeProvider = { configRepository.initOutcome },
            userCountryProvider = { mediationInitializer.countryCode },
        )

        // An expiration reporter exists only for MAX. For LevelPlay it is null, and that null is
        // passed to the instance manager and to GarsavanAdsImpl.
        val appLovinExpirationReporter = when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                AppLovinExpirationReporter { configRepository.isHoldout }
            }
            else -> null
        }

        // activityProvider delegates on every call, so a currentActivityProvider replaced after
        // init is still used.
        applovinFunctions = ApplovinFunctions(
            context = context,
            applovinSdkProvider = applovinSdkProvider,
            mediationInfo = mediationInfo,
            activityProvider = { currentActivityProvider?.invoke() },
            reviewReporter = appLovinAdReviewReporter,
        )

        val consentSnapshotProvider = ConsentSnapshotProvider(
            mediationType = mediationInfo.mediationType,
            context = context,
            privacySettings = privacySettings,
        )
        // A single function reference is shared by the instance manager, both loaders and
        // GarsavanAdsImpl.
        val consentSnapshotFn = consentSnapshotProvider::snapshot

        // This when is an expression with no else branch, so it has to cover every mediation type.
        // MAX reuses the lazily created shared applovinInitializer.
        mediationInitializer = when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> applovinInitializer
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                LevelPlayInitializer(
                    context = context,
                    userCountryCodeProvider = { deviceInfoProvider.getCountry().orEmpty() },
                    remoteDebugLogProvider = { remoteDebugLog },
                )
            }
        }

        val fullscreenAdManager = AdInstanceManagerImpl(
            mediationType = mediationInfo.mediationType,
            context = context,
            uniqueIdGenerator = uniqueIdGenerator,
            onCountryReceived = { countryCode: String? -> countryCode?.let { mediationInitializer.updateCountryCode(it) } },
            configRepository = configRepository,
            reviewReporter = appLovinAdReviewReporter,
            expirationReporter = appLovinExpirationReporter,
            consentSnapshotProvider = consentSnapshotFn,
            remoteDebugLog = { remoteDebugLog },
        )
        // The strategy, the adapter and both loaders run their work in adsScope, separate from the
        // analytics scope.
        val continuousAdLoadingStrategy = ContinuousLoadingStrategy(
            scope = adsScope, adInstanceManager = fullscreenAdManager,
            configRepository = configRepository, connectivityMonitor = connectivityMonitor,
        )
        fullscreenAdapter = FullscreenAdapterImpl(
            scope = adsScope, configRepository = configRepository,
            adInstanceManager = fullscreenAdManager, loadingStrategy = continuousAdLoadingStrategy,
        )
        // The interstitial and rewarded loaders share one fullscreenAdapter and differ only in
        // their format type.
        interstitialAdLoader = FullscreenAdLoader(
            adsScope, eventRepository, fullscreenAdapter, GarsavanAdFormatType.INTER,
            { mediationInitializer.countryCode }, mediationName, configRepository, consentSnapshotFn,
        )
        rewardedAdLoader = FullscreenAdLoader(
            adsScope, eventRepository, fullscreenAdapter, GarsavanAdFormatType.REWARD,
            { mediationInitializer.countryCode }, mediationName, configRepository, consentSnapshotFn,
        )
        // The ad rules read configRepository.adFormats through a lambda, so the formats are looked
        // up each time they are needed.
        garsavanAds = GarsavanAdsImpl(
            context,
            applovinFunctions,
            adsScope,
            eventRepository,
            mediationInitializer,
            fullscreenAdapter,
            interstitialAdLoader,
            rewardedAdLoader,
            uniqueIdGenerator,
            configRepository,
            mediationInfo,
            appLovinAdReviewReporter,
            appLovinExpirationReporter,
            consentSnapshotFn,
            AdRulesImpl(timeProvider) { configRepository.adFormats },
        )
    }

    /**
     * Written only inside this object. Reading any of these before init has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var storage: LocalStorage
        private set
    lateinit var sessionManager: SessionManager
        private set
    lateinit var configApiClient: ConfigApiClient
        private set
    lateinit var eventsApiClient: EventsApiClient
        private set
    /**
     * Stays unassigned in analytics-only mode, which is why the debug log's holdout lambda checks
     * isInitialized before reading it.
     */
    lateinit var configRepository: ConfigRepository
        private set
    lateinit var deviceInfoProvider: DeviceInfoProvider
        private set
    lateinit var eventRepository: EventRepository
        private set
    lateinit var rewardedAdLoader: FullscreenAdLoader
        private set
    lateinit var interstitialAdLoader: FullscreenAdLoader
        private set
    lateinit var fullscreenAdapter: FullscreenAdapter
        private set
    /**
     * Stays null until ad components are built.
     */
    var mediationType: GarsavanMediationInfo.GarsavanMediationType? = null
        private set
    lateinit var connectivityMonitor: ConnectivityMonitor
        private set

    lateinit var mediationInitializer: MediationInitializer
        private set
    /**
     * Reads context when invoked, so it must not be called before init has set context.
     */
    private val applovinSdkProvider: () -> AppLovinSdk = { AppLovinSdk.getInstance(context) }

    val applovinInitializer: ApplovinInitializer by lazy { ApplovinInitializer(applovinSdkProvider) { context } }
    val timeProvider: TimeProvider by lazy { SystemTimeProvider() }
    /**
     * The observer is created on first access, which happens when EventsApiClient is constructed
     * during init.
     */
    val applicationLifecycleObserver: ApplicationLifecycleObserver by lazy {
        ApplicationLifecycleObserver(sdkScope, ProcessLifecycleOwner.get().lifecycle)
    }
    val testUserChecker: TestUserChecker by lazy { TestUserChecker() }
    /**
     * Returns null until an init call has stored a config.
     */
    fun getInternalUserId(): String? = storedConfig?.internalUserId
    val uniqueIdGenerator: UniqueIdGenerator by lazy { UniqueIdGenerator() }
    val privacySettings: PrivacySettings by lazy { PrivacySettings() }

    /**
     * Settable from outside the object. When it is null at init, a default that returns the
     * tracked Activity is installed.
     */
    var currentActivityProvider: (() -> Activity?)? = null

    private var unitySdkVersion: String? = null

    /**
     * Set to true only at the end of a successful init, in both modes.
     */
    private var isInitialized = false

    private var isAdsInitialized = false

    /**
     * A weak reference, so a finished Activity can be garbage collected even while it is still
     * tracked.
     */
    private var trackedActivityRef: WeakReference<Activity>? = null

    private val foregroundActivityTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            trackedActivityRef = WeakReference(activity)
        }
        override fun onActivityPaused(activity: Activity) {
            // Clears the reference only if the paused Activity is the tracked one. A pause from an
            // older Activity that arrives after a newer one resumed leaves the newer one in place.
            if (trackedActivityRef?.get() === activity) {
                trackedActivityRef = null
            }
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    var remoteDebugLog: RemoteDebugLog = RemoteDebugLog.Noop
        private set

    /**
     * Any exception while building the logger yields Noop, so a failing debug setup never aborts
     * init.
     */
    private fun createRemoteDebugLog(appId: String, userId: String): RemoteDebugLog {
        return try {
            // The user id and sample percent decide whether this user is sampled.
            var isEnabled = UserSampler.isSampled(userId, REMOTE_DEBUG_SAMPLE_PERCENT)
            // Manual enable via `adb shell setprop debug.garsavan.remote_log_force true` bypasses sampling.
            if (!isEnabled && AndroidHandler.getAndroidSystemProperty(PROPERTY_REMOTE_DEBUG_LOG_FORCE).toBoolean()) {
                isEnabled = true
                GarsavanLogger.warn(TAG, "remoteDebugLog forced via $PROPERTY_REMOTE_DEBUG_LOG_FORCE")
            }
            if (!isEnabled) {
                RemoteDebugLog.Noop
            } else {
                val env = ProdOrDevEnvironment.resolve(appId)
                RemoteDebugLogImpl(
                    scope = sdkScope,
                    client = AxiomDebugLogClient(
                        // `adb shell setprop debug.garsavan.remote_log_url <url>` sends the records elsewhere.
                        baseUrl = AndroidHandler.getAndroidSystemProperty(PROPERTY_REMOTE_DEBUG_LOG_URL).ifEmpty { ProdOrDevEnvironment.AXIOM_URL },
                        datasetName = env.axiomDataset,
                        token = env.axiomToken,
                    ),
                    eventRepository = eventRepository,
                    appId = appId,
                    internalUserId = userId,
                    sdkVersion = "2.5.4",
                    isHoldoutProvider = { if (::configRepository.isInitialized) configRepository.isHoldout else null },
                    timeProvider = { timeProvider.currentTimeMillis() },
                )
            }
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "remoteDebugLog init failed; using Noop", e)
            RemoteDebugLog.Noop
        }
    }

    private const val TAG = "DependencyContainer"

    // Percentage of users sampled for remote debug logging.
    private const val REMOTE_DEBUG_SAMPLE_PERCENT = 1
    /**
     * System property names read through AndroidHandler, one to force logging on and one to
     * override the target URL.
     */
    private const val PROPERTY_REMOTE_DEBUG_LOG_FORCE = "debug.garsavan.remote_log_force"
    private const val PROPERTY_REMOTE_DEBUG_LOG_URL = "debug.garsavan.remote_log_url"
}
