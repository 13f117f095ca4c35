/*
 * Pins down the retry rules of ConfigApiClient and RetryClassifier. The first test runs a client
 * against a MockEngine that answers from a fixed queue of statuses. It records each attempt's time
 * and retry header, so the number and spacing of attempts can be counted across three calls. The
 * second test checks RetryClassifier directly: which status codes and exceptions are retried,
 * which count as stalls or undeliverable, and how a Retry-After value becomes milliseconds.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.backend.model.ConfigDeviceInfo
import com.garsavan.internal.backend.model.ConfigInitRequest
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which answers and errors are retried, after how long, and how many times. */
@RunWith(RobolectricTestRunner::class)
class RetryRulesTest {
    @Test
    fun transientAnswersAreRetriedNoSoonerThanRetryAfter() = runBlocking {
        // A copy-on-write list, so the engine's handler can append while the test reads.
        val attempts = CopyOnWriteArrayList<Pair<Long, String?>>()
        // One status per expected attempt, in order: 503 then 200 for the first init, 400 for the
        // second init, and 500 for the strategy fetch. A fifth attempt would empty the deque and
        // make removeFirst throw.
        val statuses = ArrayDeque(listOf(HttpStatusCode.ServiceUnavailable, HttpStatusCode.OK, HttpStatusCode.BadRequest, HttpStatusCode.InternalServerError))
        val client = ConfigApiClient("key", "app", "http://backend", MockEngine { request ->
            attempts += System.currentTimeMillis() to request.headers["x-retry-count"]
            respond("""{"inHoldout":true}""", statuses.removeFirst(), headersOf(HttpHeaders.RetryAfter, "2"))
        })
        val request = ConfigInitRequest("user", ConfigDeviceInfo("UTC", "en-US", "2.5.4", null, "us", "android"))
        assertTrue(client.fetchInit(request).getOrThrow().inHoldout)
        // The first attempt carries no retry header; the retry sends 1.
        assertEquals(listOf(null, "1"), attempts.map { it.second })
        // Every answer carries Retry-After 2, so the retry after the 503 must start at least 2_000
        // ms after the first attempt.
        assertTrue(attempts[1].first - attempts[0].first >= 2_000)

        assertTrue(client.fetchInit(request).isFailure) // 400: never retried
        assertTrue(client.fetchStrategy(null).isFailure) // 500, but the strategy fetch has a single attempt
        assertEquals(4, attempts.size)
    }

    @Test
    fun classification() {
        assertTrue(listOf(408, 429, 500, 503).all(RetryClassifier::isRetryable))
        assertFalse(listOf(400, 401, 404, 200).any(RetryClassifier::isRetryable))
        assertTrue(RetryClassifier.isUndeliverable(400) && !RetryClassifier.isUndeliverable(429) && !RetryClassifier.isUndeliverable(503))

        assertTrue(RetryClassifier.isRetryable(SocketTimeoutException()))
        assertTrue(RetryClassifier.isRetryable(IOException("reset")))
        assertFalse(RetryClassifier.isRetryable(ConnectException()))
        assertFalse(RetryClassifier.isRetryable(ConnectTimeoutException("connect"))) // the host was never reached: failover
        // An UnknownHostException two causes deep still blocks a retry, so the check looks past
        // the direct cause.
        assertFalse(RetryClassifier.isRetryable(IOException(RuntimeException(UnknownHostException()))))
        assertFalse(RetryClassifier.isRetryable(IOException(SSLException("handshake"))))
        assertTrue(RetryClassifier.isStall(IOException(SocketTimeoutException())))
        assertFalse(RetryClassifier.isStall(ConnectTimeoutException("connect")))

        // Retry-After is read as whole seconds after trimming: " 3 " gives 3_000 ms, while 120 is
        // capped at 20_000 ms.
        assertEquals(3_000L, RetryClassifier.retryAfterMillis(" 3 "))
        assertEquals(20_000L, RetryClassifier.retryAfterMillis("120"))
        // A negative value, the HTTP-date form and a missing header all give 0.
        assertEquals(listOf(0L, 0L, 0L), listOf("-1", "Wed, 21 Oct 2015 07:28:00 GMT", null).map(RetryClassifier::retryAfterMillis))
    }
}
