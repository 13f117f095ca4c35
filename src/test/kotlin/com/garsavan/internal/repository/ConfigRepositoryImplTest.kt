/*
 * Tests ConfigRepositoryImpl.init over a MockEngine, a hand-driven clock and an in-memory store.
 * Each repository comes from one factory that shares the clock, the per-user ConfigCache and an
 * online flag read as network availability. A test can therefore save to the cache, move the clock
 * or go offline, and then see which InitOutcome the next repository reaches. FRESH comes from a
 * backend answer, CACHE from a stored answer, and FORCE_HOLDOUT when neither is usable.
 */
package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.backend.model.StrategyAdUnits
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.InMemoryLocalStorage
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How config init resolves: a fresh answer, the cache, forced holdout, a timeout; and how long the cache holds. */
@RunWith(RobolectricTestRunner::class)
class ConfigRepositoryImplTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Milliseconds returned by the shared clock; tests move it by hand to age the cache.
     */
    private var now = 1_000_000L
    private val time = object : TimeProvider { override fun currentTimeMillis() = now }
    private val storage = InMemoryLocalStorage()
    /**
     * The cache of user "user" on the shared storage; the repositories and the test read and write
     * this same instance.
     */
    private val cache = ConfigCache(storage, time, "user")
    /**
     * Read through the isNetworkAvailable lambda, so changing it affects repositories that are
     * already built.
     */
    private var online = true

    private fun repository(type: GarsavanMediationType = GarsavanMediationType.MAX, answer: MockRequestHandler) = ConfigRepositoryImpl(
        ConfigApiClient("key", "app", "http://backend", MockEngine(answer)), cache, type, "user", "2.5.4",
        timeZone = TimeZone.getTimeZone("UTC"), locale = Locale.US, timeProvider = time,
        deviceInfoProvider = DeviceInfoProvider(app, SessionManager(storage, time), CachedGaidProvider(DefaultGaidProvider(app), CoroutineScope(Dispatchers.IO))),
        isNetworkAvailable = { online },
    )

    /**
     * A backend answer with both an applovin and a levelplay section, so each mediation type can
     * be shown to pick only its own.
     */
    private val answer: MockRequestHandler = {
        respond(
            """{"inHoldout":false,"applovin":{"autoRetryHighCpm":true},"levelplay":{"backToBackHighCpm":true},"adUnitsRegistered":{"interstitial":[{"adUnitId":"i1"}]}}""",
            headers = headersOf(HttpHeaders.ContentType, "application/json"),
        )
    }

    @Test
    fun aFreshAnswerSetsTheGroupAndTheMediatorsSettings() = runBlocking {
        val max = repository(answer = answer)
        val result = max.init()
        assertEquals(InitOutcome.FRESH, max.initOutcome)
        assertFalse(max.isHoldout)
        assertEquals(InitResponse.Trial(isFromCacheAfterException = false, cacheTimestamp = null), result.response)
        // MAX takes autoRetryHighCpm from the applovin section and leaves backToBackHighCpm false.
        // Its settings also hold an override bid-floor key that the answer does not carry.
        assertEquals(MediationSettings(autoRetryHighCpm = true, backToBackHighCpm = false, overrideBidFloorKey = "jC7Fp"), result.mediationSettings)
        assertEquals("i1", result.registeredAdUnits!!.interstitial.single().adUnitId)
        // LevelPlay instead takes backToBackHighCpm from the levelplay section and keeps the
        // constructor's default override key.
        assertEquals(MediationSettings(autoRetryHighCpm = false, backToBackHighCpm = true), repository(GarsavanMediationType.LevelPlay, answer).init().mediationSettings)
    }

    @Test
    fun withoutAnAnswerTheCacheDecidesUntilItExpiresThenHoldout() = runBlocking {
        online = false
        // The handler throws if called, so an offline init that reached the backend would fail the
        // test.
        val noCache = repository { error("no call while offline") }
        assertEquals(InitOutcome.FORCE_HOLDOUT, noCache.init().let { noCache.initOutcome })
        assertTrue(noCache.isHoldout)

        val strategy = FetchStrategyResponse(adUnits = StrategyAdUnits(interstitial = listOf(StrategyAdUnits.Item("s1"))))
        cache.save(ConfigInitResponse(inHoldout = false), strategy, "req-1")
        // Saved at 1_000_000 and read at 87_400_000: an age of exactly 86_400_000 ms still counts
        // as valid.
        now += 24 * 60 * 60 * 1000L // still valid after exactly a day
        val cached = repository { error("no call while offline") }
        val result = cached.init()
        assertEquals(InitOutcome.CACHE, cached.initOutcome)
        assertFalse(cached.isHoldout)
        assertTrue(result.usedCachedData && result.warmStartResolved)
        assertEquals("req-1", cached.requestId)
        assertNotNull(cached.strategy)
        // Entries are kept per user, so the same storage yields nothing for another user id.
        assertNull(ConfigCache(storage, time, "other-user").get())

        // One millisecond more, an age of 86_400_001, expires the entry. With neither network nor
        // cache, init falls back to forced holdout.
        now += 1
        assertNull(cache.get())
        val expired = repository { error("no call while offline") }
        expired.init()
        assertEquals(InitOutcome.FORCE_HOLDOUT, expired.initOutcome)
    }

    @Test
    fun aSlowBackendTimesOutIntoTheCache() = runBlocking {
        cache.save(ConfigInitResponse(inHoldout = true))
        // The answer arrives only after 6 s, past the init timeout. Init therefore reports
        // didTimeout and takes the cached holdout answer instead.
        val slow = repository { delay(6_000); answer(it) }
        val result = slow.init()
        assertTrue(result.didTimeout)
        assertEquals(InitOutcome.CACHE, slow.initOutcome)
        assertTrue(slow.isHoldout)
    }
}
