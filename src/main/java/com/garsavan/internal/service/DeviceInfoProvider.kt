/*
 * Gathers app, OS, hardware, locale and session facts into one EnvironmentAttributes and caches
 * it. get() builds the object on first use and hands back the cached one after that.
 * refreshSession and updateActivityTime first forward to SessionManager and then clear the cache,
 * so the next get() rebuilds with fresh session counts. Each lookup catches its own failure, logs
 * it and falls back to a default, so one bad source never stops the build.
 */
package com.garsavan.internal.service

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.telephony.TelephonyManager
import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DeviceInfoProvider(
    private val appContext: Context,
    private val sessionManager: SessionManager,
    private val cachedGaidProvider: CachedGaidProvider,
    private val unitySdkVersion: String? = null
) : AttributesProvider {

    private val mutex = Mutex()
    private var cachedAttributes: EnvironmentAttributes? = null

    override suspend fun get(): EnvironmentAttributes {
        // Checking and storing the cache under one lock means concurrent first callers build only
        // once; the early return still releases the lock because withLock unlocks in a finally
        // block.
        mutex.withLock {
            cachedAttributes?.let { return it }
            val attributes = buildAttributes()
            cachedAttributes = attributes
            return attributes
        }
    }

    override suspend fun refreshSession() {
        sessionManager.refreshSession()
        // Clearing after the SessionManager update keeps a concurrent get() from caching values
        // read before the update.
        invalidate()
    }

    override suspend fun updateActivityTime() {
        sessionManager.updateActivityTime()
        invalidate()
    }

    private suspend fun invalidate() {
        // Mutex is not reentrant, so this must never be called from code already holding the lock,
        // such as buildAttributes.
        mutex.withLock { cachedAttributes = null }
    }

    private suspend fun buildAttributes(): EnvironmentAttributes {
        return EnvironmentAttributes(
            appVersion = getAppVersion(),
            sdkVersion = "2.5.4",
            unitySdkVersion = unitySdkVersion,
            platform = ANDROID,
            osVersion = runOrDefault(UNKNOWN) { Build.VERSION.RELEASE ?: UNKNOWN },
            osBuild = runOrDefault(UNKNOWN) { Build.ID ?: UNKNOWN },
            model = runOrDefault(UNKNOWN) { Build.MODEL ?: UNKNOWN },
            manufacturer = runOrDefault(UNKNOWN) { Build.MANUFACTURER ?: UNKNOWN },
            deviceType = resolveDeviceType(),
            totalMemory = getTotalMemory(),
            locale = runOrDefault(UNKNOWN) { Locale.getDefault().toLanguageTag() },
            timezone = runOrDefault(UNKNOWN) { TimeZone.getDefault().id },
            country = getCountry(),
            gaid = runOrDefault(null) { cachedGaidProvider.getCached()?.lowercase(Locale.ROOT) },
            installReferrer = null,
            sessionCount = runOrDefault(0L) { sessionManager.getSessionCount() },
            lastSessionLength = runOrDefault(0L) { sessionManager.getLastSessionLength() }
        )
    }

    /**
     * Only Exception is caught, so Errors still propagate; the default is written into the log
     * message.
     */
    private inline fun <T> runOrDefault(default: T, block: () -> T): T {
        return try {
            block()
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to resolve attribute, using default: $default", e)
            default
        }
    }

    private fun getAppVersion(): String {
        return try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
                ?: UNKNOWN
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to get app version", e)
            UNKNOWN
        }
    }

    private fun getTotalMemory(): Long {
        return try {
            val activityManager =
                appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // totalMem is in bytes and integer division truncates, e.g. 3_221_225_472 bytes gives
            // 3072.
            memoryInfo.totalMem / BYTES_PER_MB
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to get total memory", e)
            0L
        }
    }

    private fun resolveDeviceType(): String {
        return try {
            val screenLayout =
                appContext.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            // Masked size values rise from small to xlarge, so large and xlarge count as tablet,
            // while small, normal or undefined count as phone.
            if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) TABLET else PHONE
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to resolve device type", e)
            PHONE
        }
    }

    internal fun getCountry(): String? {
        return try {
            val telephonyManager =
                appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val simCountry = telephonyManager?.simCountryIso
            (if (simCountry.isNullOrBlank()) {
                Locale.getDefault().country
            } else {
                simCountry
            }).lowercase(Locale.ROOT)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to get country", e)
            // Null comes only from an exception here.
            null
        }
    }

    companion object {
        private const val TAG = "GarsavanDeviceInfoProvider"
        private const val PHONE = "phone"
        private const val TABLET = "tablet"
        private const val ANDROID = "android"
        private const val UNKNOWN = "unknown"
        private const val BYTES_PER_MB = 1024L * 1024L
    }
}
