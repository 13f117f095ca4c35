/*
 * Builds the Ktor HttpClient that subclasses send requests through, with JSON content negotiation,
 * timeouts from a TimeoutConfig, full logging into GarsavanLogger and, unless disabled, automatic
 * retries. The same retry rules serve both the client-wide default and per-request overrides made
 * with applyPolicy inside a request builder. handleApiException turns a failure into a logged
 * Result.failure.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpRequestRetryConfig
import io.ktor.client.plugins.retry
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.LoggingFormat
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import java.net.SocketTimeoutException
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.serialization.json.Json

/**
 * The client is built once per instance from these arguments; enableRetries = false leaves
 * HttpRequestRetry uninstalled.
 */
internal abstract class BaseApiClient(
    engine: HttpClientEngine,
    timeoutConfig: TimeoutConfig = TimeoutConfig(),
    enableRetries: Boolean = true,
    ) {

    protected val contentType: ContentType = ContentType.Application.Json

    /**
     * Shared with ContentNegotiation, so bodies a subclass encodes by hand match the client's:
     * unknown keys are ignored on decode, defaults are written and null properties are omitted.
     */
    protected val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
    }

    protected val client = HttpClient(engine) {

        if (enableRetries) {
            install(HttpRequestRetry) {
                // Three retries after the first send, so up to four attempts.
                applyGarsavanRetryRules(maxRetries = RETRY_ATTEMPTS)
            }
        }

        install(ContentNegotiation) { json(json) }

        install(HttpTimeout) {
            connectTimeoutMillis = timeoutConfig.connectTimeoutMillis
            socketTimeoutMillis = timeoutConfig.socketTimeoutMillis
            requestTimeoutMillis = timeoutConfig.requestTimeoutMillis
        }

        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    GarsavanLogger.info(TAG, message)
                }
            }
            level = LogLevel.ALL
            format = LoggingFormat.OkHttp

            // Keep credentials out of the HTTP log
            sanitizeHeader { header ->
                header.equals("x-api-key", true) ||
                        header.equals(HttpHeaders.Authorization, true)
            }
        }
    }

    /**
     * Only the request and socket timeouts change; connect keeps the client-wide value. The retry
     * block is read by HttpRequestRetry, so it has effect only when the client was built with
     * enableRetries.
     */
    protected fun HttpRequestBuilder.applyPolicy(policy: RequestPolicy) {
        timeout {
            requestTimeoutMillis = policy.requestTimeoutMs
            socketTimeoutMillis = policy.socketTimeoutMs
        }
        retry {
            applyGarsavanRetryRules(maxRetries = policy.maxRetries)
        }
    }

    private fun HttpRequestRetryConfig.applyGarsavanRetryRules(maxRetries: Int) {
        this.maxRetries = maxRetries

        retryIf { _, response ->
            RetryClassifier.isRetryable(response.status.value)
        }
        retryOnExceptionIf { _, cause ->
            RetryClassifier.isRetryable(cause)
        }

        // Capped exponential backoff with jitter, never shorter than the server's Retry-After
        delayMillis(respectRetryAfterHeader = false) { retry ->
            val backoff = (RETRY_DELAY_EXPONENT_BASE.pow(retry - 1) * RETRY_BASE_DELAY_MS)
                .toLong().coerceAtMost(RETRY_MAX_DELAY_MS) +
                Random.nextLong(RETRY_JITTER_MS)
            // Example: on retry 2 the backoff is 2^1 × 500 = 1000 ms plus 0–499 ms jitter, and a
            // Retry-After of 3 gives 3000 ms, which wins. On retry 5, 8000 is capped to 5000. A
            // missing or unparsable header counts as 0; the header is handled here, hence
            // respectRetryAfterHeader = false.
            val requested = response?.headers?.get(HttpHeaders.RetryAfter)
                ?.let(RetryClassifier::retryAfterMillis) ?: 0L
            maxOf(backoff, requested)
        }

        modifyRequest { request ->
            request.headers.append("x-retry-count", retryCount.toString())
        }
    }

    companion object {
        private const val TAG = "BaseApiClient"
        private const val RETRY_ATTEMPTS = 3
        private const val RETRY_BASE_DELAY_MS = 500L
        private const val RETRY_JITTER_MS = 500L
        private const val RETRY_MAX_DELAY_MS = 5_000L
        private const val RETRY_DELAY_EXPONENT_BASE = 2.0
    }

    /**
     * Timeouts are logged as a warning without a stack trace and anything else as an error with
     * the exception attached; the returned failure carries the original exception.
     */
    protected fun handleApiException(exception: Exception, tag: String): Result<Nothing> {

        when (exception) {
            is io.ktor.client.plugins.HttpRequestTimeoutException,
            is SocketTimeoutException,
            is ConnectTimeoutException -> {
                GarsavanLogger.warn(tag, "Request timed out: ${exception.message}")
            }
            else -> {
                GarsavanLogger.error(tag, "Error sending a request. ${exception.message}", exception)
            }
        }

        return Result.failure(exception)
    }
}
