/*
 * Posts debug records as one JSON array to the Axiom ingest URL with a bearer token, and turns the
 * outcome into a Result.
 */
package com.garsavan.internal.debug

import com.garsavan.internal.backend.BaseApiClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Sends debug records to an Axiom dataset through its ingest API (`POST /v1/ingest/{dataset}`). */
internal class AxiomDebugLogClient(
    baseUrl: String,
    datasetName: String,
    private val token: String,
    engine: HttpClientEngine = OkHttp.create(),
) : BaseApiClient(engine) {

    private val ingestUrl = "$baseUrl/v1/ingest/$datasetName"

    /**
     * Succeeds only on a 2xx status; any other status becomes a failure that carries the status in
     * its message.
     */
    suspend fun send(records: List<JsonObject>): Result<Unit> = try {
        val response = client.post(ingestUrl) {
            contentType(contentType)
            bearerAuth(token)
            setBody(JsonArray(records))
        }
        if (response.status.isSuccess()) Result.success(Unit)
        else Result.failure(Exception("Axiom ingest failed: HTTP ${response.status}"))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine still cancels instead of receiving a
        // failure Result.
        throw e
    } catch (e: Exception) {
        // Every other exception goes to the base class's handleApiException, tagged with TAG, and
        // its Result is returned.
        handleApiException(e, TAG)
    }

    private companion object {
        const val TAG = "AxiomDebugLogClient"
    }
}
