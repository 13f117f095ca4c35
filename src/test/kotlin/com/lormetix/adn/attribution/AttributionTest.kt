/*
 * Checks both attribution providers under Robolectric. resolveId gives no id with code 1, and
 * createResult carries the provider's own providerId with the given value as its dimension.
 */
package com.lormetix.adn.attribution

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttributionTest {
    @Test
    fun absentSdksGiveCode1AndResultsCarryTheProviderId() {
        for (provider in listOf(AdjustAdidProvider(), AppsFlyerProvider())) {
            val id = provider.resolveId()
            assertEquals(null, id.first)
            assertEquals(1, id.second)
            val result = provider.createResult("id-1")
            assertEquals(provider.providerId, result.providerId)
            assertEquals("id-1", result.dimensionValue)
        }
    }
}
