/*
 * Holds the SDK's init settings and works out, on first read of internalUserId, which user ID the
 * SDK runs with. A test user ID from DependencyContainer comes first, then a non-empty supplied
 * userId, and otherwise a derived ID. The derived ID hashes the Android ID, or a generated
 * fallback, together with appId. DependencyContainer must be ready before internalUserId is first
 * read.
 */
package com.garsavan

import android.content.Context
import android.provider.Settings
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.security.MessageDigest
import java.util.UUID

data class GarsavanInitConfig
@JvmOverloads
constructor(
    val apiKey: String,
    val appId: String,
    private val userId: String?,
    val parameters: Map<String, String>? = null,
) {
    companion object {
        private const val TAG = "GarsavanInitConfig"

        private fun generateStableUniqueUserId(
            appId: String,
            uniqueIdGenerator: UniqueIdGenerator,
            context: Context,
        ): String {
            val id =
                try {
                    val androidId =
                        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    // A blank Android ID is thrown on purpose, so the catch falls back to
                    // uniqueIdGenerator just as it does when the lookup itself fails.
                    if (androidId.isNullOrBlank()) {
                        throw Exception("Android resolver didn't provide Android ID")
                    }
                    androidId
                } catch (e: Exception) {
                    GarsavanLogger.warn(TAG, "Error getting Android ID", e)
                    uniqueIdGenerator.invoke()
                }

            // For example, id "abc" and appId "app1" give "abc|app1".
            val uniqueFactors = listOf(id, appId).joinToString("|")

            val messageDigest = MessageDigest.getInstance("SHA-256")
            val hash = messageDigest.digest(uniqueFactors.toByteArray())
            // nameUUIDFromBytes hashes the SHA-256 digest again and formats it as a version-3 UUID
            // string.
            return UUID.nameUUIDFromBytes(hash).toString()
        }
    }

    // Define the property with lazy delegation
    val internalUserId: String by lazy {
        // A test user ID overrides even a supplied non-empty userId.
        val testUserId = DependencyContainer.testUserChecker.getTestUserId()
        val userId =
            testUserId ?: if (userId.isNullOrEmpty()) {
                GarsavanLogger.warn(TAG, "Consumer supplied userId is empty. Creating our own stable unique ID")
                generateStableUniqueUserId(
                    appId,
                    DependencyContainer.uniqueIdGenerator,
                    DependencyContainer.context,
                )
            } else {
                userId
            }

        GarsavanLogger.info(TAG, "SDK initializing with userId: $userId")

        return@lazy userId
    }
}
