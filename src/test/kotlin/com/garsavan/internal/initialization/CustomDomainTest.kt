/*
 * Checks how CustomDomain turns a domain given by the host app into a base URL. normalizeOrThrow
 * accepts only a scheme, a host and an optional port. resolveEndpoint falls back to the supplied
 * default when the customDomain parameter is missing or rejected.
 */
package com.garsavan.internal.initialization

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomDomainTest {
    @Test
    fun normalisesAValidDomain() {
        // Input is trimmed and its scheme and host are lowercased. A trailing slash or dot is
        // dropped, a missing scheme becomes https, and an explicit port is kept even when it is
        // 443.
        mapOf(
            " HTTP://LocalHost:8080/ " to "http://localhost:8080",
            "Example.COM." to "https://example.com",
            "127.0.0.1:9000" to "https://127.0.0.1:9000",
            "https://api.example.com:443" to "https://api.example.com:443",
        ).forEach { (raw, normalised) -> assertEquals(normalised, CustomDomain.normalizeOrThrow(raw)) }
    }

    @Test
    fun refusesAnythingButSchemeHostAndPort() {
        // Each entry breaks one rule. A space, a path, query, fragment, user info, non-http
        // scheme, IPv6 literal, port 0, empty label, non-ASCII letter or underscore all throw
        // IllegalArgumentException.
        listOf(
            "", "exa mple.com", "ftp://example.com", "http://user@example.com", "http://example.com/v1",
            "http://example.com?a=1", "http://example.com#x", "http://[::1]:8080", "http://example.com:0",
            "http://.example.com", "http://a..b", "http://exämple.com", "http://ex_ample.com",
        ).forEach { raw -> assertThrows(raw, IllegalArgumentException::class.java) { CustomDomain.normalizeOrThrow(raw) } }
    }

    @Test
    fun resolvesToTheDefaultWhenUnsetOrInvalid() {
        val default = { "https://default" }
        // A valid value is normalised on the way, losing its trailing slash.
        assertEquals("http://127.0.0.1:8080", CustomDomain.resolveEndpoint(mapOf("customDomain" to "http://127.0.0.1:8080/"), default))
        assertEquals("https://default", CustomDomain.resolveEndpoint(mapOf("customDomain" to "ftp://x"), default))
        assertEquals("https://default", CustomDomain.resolveEndpoint(mapOf("other" to "http://x"), default))
        assertEquals("https://default", CustomDomain.resolveEndpoint(null, default))
    }
}
