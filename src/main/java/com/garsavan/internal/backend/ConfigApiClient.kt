/*
 * Sends two JSON POST calls, init and fetch-strategy, to app-scoped paths under a base endpoint
 * and wraps each outcome in a Result. Each method switches to the IO dispatcher and posts the
 * request with the API key header and a timeout policy. A non-success status returns a failure
 * without throwing, a body that fails to decode returns the decode exception, and other exceptions
 * go through handleApiException. Every failure path, except coroutine cancellation, is also
 * reported to the remote debug log with a phase and a retryable flag.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyRequest
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * remoteDebugLog is a factory rather than an instance, so the log is fetched anew at each report;
 * by default it yields RemoteDebugLog.Noop.
 */
internal class ConfigApiClient(
    private val apiKey: String,
    private val appId: String,
    private val baseEndpoint: String,
    engine: HttpClientEngine = OkHttp.create(),
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
) : BaseApiClient(engine) {

    // Built once from constructor values; for example, appId "abc" gives baseEndpoint followed by
    // /smartfloors/v1/apps/abc/init.
    private val initUrl = "$baseEndpoint/smartfloors/v1/apps/$appId/init"
    private val fetchStrategyUrl = "$baseEndpoint/smartfloors/v1/apps/$appId/fetchStrategy"

    // Defaults to FAST_POLICY, which has shorter timeouts than the background policy used for
    // fetchStrategy.
    suspend fun fetchInit(
        request: ConfigInitRequest?,
        policy: RequestPolicy = FAST_POLICY,
    ): Result<ConfigInitResponse> = withContext(DispatcherProvider().io) {
        GarsavanLogger.info(TAG, "Calling Init: $initUrl")
        try {
            val response: HttpResponse = client.post(initUrl) {
                // The qualifier selects the client's own contentType value rather than a name from
                // the request-builder scope.
                contentType(this@ConfigApiClient.contentType)
                header(API_KEY_HEADER, apiKey)
                setBody(request)
                applyPolicy(policy)
            }
            // HTTP error statuses do not throw here, so they must be turned into a failure
            // explicitly.
            if (!response.status.isSuccess()) {
                // The error body is read only for the local warning and is not sent to the remote
                // log.
                val errorBody = response.bodyAsText()
                GarsavanLogger.warn(TAG, "Init failed with status ${response.status}: $errorBody")
                // Retryability is judged from the numeric status, and the phase is always REQUEST
                // because the server did respond.
                remoteDebugLog().error(
                    type = "config_init_http_error",
                    message = "Config Init returned non-success status",
                    data = mapOf(
                        "status" to response.status.value,
                        "phase" to RequestPhase.REQUEST.wireValue,
                        "retryable" to RetryClassifier.isRetryable(response.status.value),
                    ),
                )
                return@withContext Result.failure(Exception("Init failed: HTTP ${response.status}"))
            }
            val responseBody = response.bodyAsText()
            GarsavanLogger.info(TAG, "Init response: $responseBody")
            // The decode step has its own try block so that parse errors are tagged DECODE instead
            // of the phase RetryClassifier would infer.
            val initResponse = try {
                json.decodeFromString<ConfigInitResponse>(responseBody)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Failed to decode Init response", e)
                remoteDebugLog().error(
                    type = "config_init_exception",
                    message = "Config Init response could not be decoded",
                    throwable = e,
                    data = mapOf(
                        "phase" to RequestPhase.DECODE.wireValue,
                        "retryable" to RetryClassifier.isRetryable(e),
                    ),
                )
                // Returns the decode exception directly and skips handleApiException.
                return@withContext Result.failure(e)
            }
            Result.success(initResponse)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // For transport or other thrown errors, both the phase and the retryable flag are
            // derived from the exception itself.
            remoteDebugLog().error(
                type = "config_init_exception",
                message = "Config Init request threw",
                throwable = e,
                data = mapOf(
                    "phase" to RetryClassifier.phaseOf(e).wireValue,
                    "retryable" to RetryClassifier.isRetryable(e),
                ),
            )
            // Its value becomes the method's Result, so it decides what callers see for thrown
            // errors.
            handleApiException(e, TAG)
        }
    }

    // Mirrors fetchInit step for step, with its own URL, response type and log event names; it
    // defaults to BACKGROUND_POLICY.
    suspend fun fetchStrategy(
        request: FetchStrategyRequest?,
        policy: RequestPolicy = BACKGROUND_POLICY,
    ): Result<FetchStrategyResponse> = withContext(DispatcherProvider().io) {
        GarsavanLogger.info(TAG, "Calling Fetch Strategy: $fetchStrategyUrl")
        try {
            val response: HttpResponse = client.post(fetchStrategyUrl) {
                contentType(this@ConfigApiClient.contentType)
                header(API_KEY_HEADER, apiKey)
                setBody(request)
                applyPolicy(policy)
            }
            if (!response.status.isSuccess()) {
                val errorBody = response.bodyAsText()
                GarsavanLogger.warn(TAG, "Fetch Strategy failed with status ${response.status}: $errorBody")
                remoteDebugLog().error(
                    type = "config_fetch_strategy_http_error",
                    message = "Fetch Strategy returned non-success status",
                    data = mapOf(
                        "status" to response.status.value,
                        "phase" to RequestPhase.REQUEST.wireValue,
                        "retryable" to RetryClassifier.isRetryable(response.status.value),
                    ),
                )
                return@withContext Result.failure(Exception("Fetch Strategy failed: HTTP ${response.status}"))
            }
            val responseBody = response.bodyAsText()
            GarsavanLogger.info(TAG, "Fetch Strategy response: $responseBody")
            // Kept separate from the outer try, as in fetchInit, so that decode failures carry the
            // DECODE phase.
            val fetchResponse = try {
                json.decodeFromString<FetchStrategyResponse>(responseBody)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Failed to decode Fetch Strategy response", e)
                remoteDebugLog().error(
                    type = "config_fetch_strategy_exception",
                    message = "Fetch Strategy response could not be decoded",
                    throwable = e,
                    data = mapOf(
                        "phase" to RequestPhase.DECODE.wireValue,
                        "retryable" to RetryClassifier.isRetryable(e),
                    ),
                )
                return@withContext Result.failure(e)
            }
            Result.success(fetchResponse)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Uses the same event type as the decode failure above and is told apart by its
            // message and phase.
            remoteDebugLog().error(
                type = "config_fetch_strategy_exception",
                message = "Fetch Strategy request threw",
                throwable = e,
                data = mapOf(
                    "phase" to RetryClassifier.phaseOf(e).wireValue,
                    "retryable" to RetryClassifier.isRetryable(e),
                ),
            )
            handleApiException(e, TAG)
        }
    }

    companion object {
        private const val TAG = "ConfigApiClient"
        internal const val API_KEY_HEADER = "X-API-KEY"
        /**
         * Init policy: a 10-second request timeout, a 5-second socket timeout and maxAttempts of
         * 3.
         */
        internal val FAST_POLICY = RequestPolicy(requestTimeoutMs = 10_000, socketTimeoutMs = 5_000, maxAttempts = 3)
        /**
         * Strategy policy: 45-second request and socket timeouts with maxAttempts of 1.
         */
        internal val BACKGROUND_POLICY = RequestPolicy(requestTimeoutMs = 45_000, socketTimeoutMs = 45_000, maxAttempts = 1)
    }
}
