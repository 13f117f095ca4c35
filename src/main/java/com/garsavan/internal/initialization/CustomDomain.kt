package com.garsavan.internal.initialization

import com.garsavan.internal.util.GarsavanLogger
import java.net.URI
import java.net.URISyntaxException

/**
 * Normalization and endpoint-resolution logic for the custom-domain override.
 *
 * `customDomain` REPLACES the default base URL for the config + event endpoints — it is not
 * an extra path segment.
 *
 * A cleartext (`http`) `customDomain` requires the *host app* to supply its own
 * `network_security_config` — this is `warn`ed so the failure mode is visible.
 */
internal object CustomDomain {

    private const val TAG = "CustomDomain"

    private const val HTTPS = "https"
    private const val HTTP = "http"

    private const val SCHEME_SEPARATOR = "://"

    /** Valid TCP port range. */
    private const val MIN_PORT = 1

    private const val MAX_PORT = 65535

    /**
     * Hostname characters accepted after lowercasing: letters, digits, `-` and `.`.
     */
    private const val ALLOWED_HOST_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789-."

    /**
     * Validates and normalizes [raw] into a canonical `http(s)://host[:port]` endpoint base.
     *
     * Trims surrounding whitespace, lowercases the scheme, lowercases (and strips trailing
     * dots from) the host, defaults a schemeless input to `https`, and drops a bare trailing
     * `/`.
     *
     * @throws IllegalArgumentException if [raw] is blank, contains whitespace or non-ASCII
     *   characters, has a disallowed scheme, an invalid/absent/credentialed host, a
     *   path/query/fragment, or an out-of-range port, or is not a valid URI.
     */
    fun normalizeOrThrow(raw: String): String {
        // Blank or whitespace-only input throws; it never falls back to a default inside this
        // function, so resolveEndpoint is what turns it into the default endpoint.
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) throw IllegalArgumentException("customDomain must not be blank")
        // Checked after trimming, so only interior whitespace such as `exa mple.com` is rejected
        // here.
        if (trimmed.any { it.isWhitespace() }) {
            throw IllegalArgumentException("customDomain must not contain whitespace: '$raw'")
        }
        // Rejecting non-ASCII up front means an internationalized host never reaches the character
        // checks; it must be supplied already in its ASCII form.
        if (!trimmed.all { it.code < 0x80 }) {
            throw IllegalArgumentException("customDomain must be ASCII only: '$raw'")
        }

        // Default a schemeless input to https; otherwise the URI would parse `example.com/x`
        // as a path with no host.
        val withScheme = if (SCHEME_SEPARATOR !in trimmed) "$HTTPS$SCHEME_SEPARATOR$trimmed" else trimmed

        // java.net.URI leaves host null instead of throwing for some malformed authorities, so the
        // null host check below is still needed after a successful parse.
        val uri = try {
            URI(withScheme)
        } catch (e: URISyntaxException) {
            throw IllegalArgumentException("customDomain is not a valid host: '$raw'", e)
        }

        val scheme = uri.scheme?.lowercase()
        if (scheme != HTTPS && scheme != HTTP) {
            throw IllegalArgumentException(
                "customDomain scheme must be https or http, was '${uri.scheme}': '$raw'",
            )
        }
        val host = uri.host?.lowercase()?.trimEnd('.')
        if (host.isNullOrEmpty()) {
            throw IllegalArgumentException("customDomain has no valid host: '$raw'")
        }
        if (host.any { it !in ALLOWED_HOST_CHARS }) {
            throw IllegalArgumentException("customDomain host contains invalid characters: '$raw'")
        }
        // A leading dot would make an empty first label; trailing dots were already removed above.
        if (host.startsWith('.')) {
            throw IllegalArgumentException("customDomain host must not start with a dot: '$raw'")
        }
        if (host.contains("..")) {
            throw IllegalArgumentException("customDomain host must not contain an empty label: '$raw'")
        }
        if (uri.userInfo != null) {
            throw IllegalArgumentException("customDomain must not contain credentials: '$raw'")
        }
        if (uri.query != null) {
            throw IllegalArgumentException("customDomain must not contain a query string: '$raw'")
        }
        if (uri.fragment != null) {
            throw IllegalArgumentException("customDomain must not contain a fragment: '$raw'")
        }
        if (!uri.path.isNullOrEmpty() && uri.path != "/") {
            throw IllegalArgumentException("customDomain must not contain a path, was '${uri.path}': '$raw'")
        }
        // URI reports -1 when no port is given; an explicit port 0 fails this range check.
        if (uri.port != -1 && uri.port !in MIN_PORT..MAX_PORT) {
            throw IllegalArgumentException(
                "customDomain port must be between $MIN_PORT and $MAX_PORT, was ${uri.port}: '$raw'",
            )
        }

        return buildString {
            append(scheme)
            append(SCHEME_SEPARATOR)
            append(host)
            if (uri.port != -1) {
                append(':')
                append(uri.port)
            }
            // No trailing '/'; a path is rejected above.
        }
    }

    /**
     * Resolves the initialization endpoint for a boot.
     *
     * @param defaultEndpoint derives the default REST base URL; only invoked when no valid
     *   `customDomain` is set.
     * @return the normalized `customDomain` when set and valid; otherwise [defaultEndpoint].
     */
    fun resolveEndpoint(
        parameters: Map<String, String>?,
        defaultEndpoint: () -> String,
    ): String {
        // A missing parameters map or a missing key both use the default without logging anything.
        val raw = parameters?.get(GarsavanInitParameterKey.CUSTOM_DOMAIN.key) ?: return defaultEndpoint()
        return try {
            val normalized = normalizeOrThrow(raw)
            GarsavanLogger.info(TAG, "Using custom Garsavan domain: $normalized")
            if (normalized.startsWith(HTTP + SCHEME_SEPARATOR)) {
                GarsavanLogger.warn(
                    TAG,
                    "customDomain uses cleartext http; the host app's network security config may " +
                        "block it: $normalized",
                )
            }
            normalized
        } catch (e: IllegalArgumentException) {
            GarsavanLogger.error(TAG, "Invalid custom domain, falling back to default: ${e.message}")
            defaultEndpoint()
        }
    }
}
