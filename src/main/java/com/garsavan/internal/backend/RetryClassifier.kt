/*
 * Sorts failed sends into retryable or final for the retry rules, by status code or by exception.
 * It also tells a stall apart from other timeouts, assigns a failure its request phase and turns
 * Retry-After into a bounded delay. Exception checks walk up to five causes, so a wrapped
 * low-level error still decides.
 */
package com.garsavan.internal.backend

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.serialization.ContentConvertException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlin.ranges.coerceAtMost
import kotlinx.serialization.SerializationException

internal object RetryClassifier {

    private val CLIENT_ERROR_RANGE = 400..499
    private val SERVER_ERROR_RANGE = 500..599
    private const val HTTP_REQUEST_TIMEOUT = 408
    private const val HTTP_TOO_MANY_REQUESTS = 429

    fun isRetryable(status: Int): Boolean = when (status) {
        HTTP_REQUEST_TIMEOUT, HTTP_TOO_MANY_REQUESTS -> true
        in SERVER_ERROR_RANGE -> true
        else -> false
    }

    /**
     * Example: 400 and 404 give true; 408 and 429 give false because they are retryable; 503 gives
     * false because it is not 4xx.
     */
    fun isUndeliverable(status: Int): Boolean = status in CLIENT_ERROR_RANGE && !isRetryable(status)

    /**
     * The first cause with a direct verdict wins; if none of the first five has one, the error is
     * retried. Example: an IOException wrapping UnknownHostException is final.
     */
    fun isRetryable(error: Throwable): Boolean {
        for (cause in causes(error)) {
            val retryable = classifyDirectly(cause)
            if (retryable != null) return retryable
        }
        return true
    }

    /**
     * True when the first timeout found in the cause chain of [error] is a
     * socket or request timeout ([SocketTimeoutException],
     * [HttpRequestTimeoutException]); a connect timeout is not a stall.
     */
    fun isStall(error: Throwable): Boolean =
        causes(error).firstNotNullOfOrNull { cause ->
            when (cause) {
                is ConnectTimeoutException -> {
                    false
                }

                is SocketTimeoutException,
                is HttpRequestTimeoutException,
                    -> true

                else -> null
            }
        } ?: false

    fun phaseOf(error: Throwable): RequestPhase =
        if (causes(error).any { it is SerializationException || it is ContentConvertException }) {
            RequestPhase.ENCODE
        } else {
            RequestPhase.REQUEST
        }

    /**
     * generateSequence stops at the first null cause, and take bounds the walk at five throwables,
     * the error itself included, even when the cause chain loops.
     */
    private fun causes(error: Throwable): Sequence<Throwable> =
        generateSequence(error) { it.cause }.take(MAX_CAUSE_DEPTH)

    private const val MAX_CAUSE_DEPTH = 5

    /**
     * Only the delta-seconds form is read; an HTTP-date, blank or non-numeric value gives 0.
     * Examples: " 7 " gives 7000, "120" is capped to 20000, "-3" gives 0.
     */
    fun retryAfterMillis(headerValue: String?): Long {
        val seconds = headerValue?.trim()?.toLongOrNull() ?: return 0L
        if (seconds <= 0L) return 0L
        return seconds.coerceAtMost(RETRY_AFTER_MAX_SECONDS) * 1_000L
    }

    private const val RETRY_AFTER_MAX_SECONDS = 20L

    const val RETRY_AFTER_MAX_MS = RETRY_AFTER_MAX_SECONDS * 1_000L

    private fun classifyDirectly(error: Throwable): Boolean? = when (error) {
        is CancellationException -> {
            // On the JVM, Kotlin's coroutine CancellationException is this class, so a cancelled
            // call is never retried.
            false
        }

        is ConnectTimeoutException -> {
            // A connect timeout is final, while the socket and request timeouts below are retried.
            false
        }

        is UnknownHostException,
        is ConnectException,
        is NoRouteToHostException,
        is PortUnreachableException,
        is SSLException,
        is SerializationException,
        is ContentConvertException,
            -> false

        is SocketTimeoutException,
        is HttpRequestTimeoutException,
            -> true

        else -> null
    }
}
