/*
 * Turns each error, warn or info report into one JSON record and sends it through the Axiom client
 * in a coroutine launched in scope, so the caller never waits on the network. The level, type,
 * message, optional stack trace and data are joined with the app and user ids, the SDK version,
 * the holdout state and the repository's environment attributes. Failures while building or
 * sending the record are only logged as warnings.
 */
package com.garsavan.internal.debug

import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/**
 * Remote debug log for sampled users: each report becomes one record, with the user's ids, the
 * holdout state and the environment attributes, sent to Axiom in [scope]. Reporting never throws.
 */
internal class RemoteDebugLogImpl(
    private val scope: CoroutineScope,
    private val client: AxiomDebugLogClient,
    private val eventRepository: EventRepository,
    private val appId: String,
    private val internalUserId: String,
    private val sdkVersion: String,
    private val isHoldoutProvider: () -> Boolean?,
    private val timeProvider: () -> Long,
) : RemoteDebugLog {

    override fun error(type: String, message: String, throwable: Throwable?, data: Map<String, Any?>) =
        report("error", type, message, throwable, data)

    override fun warn(type: String, message: String, throwable: Throwable?, data: Map<String, Any?>) =
        report("warn", type, message, throwable, data)

    override fun info(type: String, message: String, data: Map<String, Any?>) =
        report("info", type, message, null, data)

    private fun report(level: String, type: String, message: String, throwable: Throwable?, data: Map<String, Any?>) {
        // The time and holdout state are taken when the report is made, not when it is sent.
        val time = timeProvider()
        // If isHoldoutProvider throws, the value is null and is written as JSON null, so the
        // report still goes out.
        val isHoldout = runCatching { isHoldoutProvider() }.getOrNull()
        scope.launch {
            try {
                val record = buildJsonObject {
                    put("_time", time)
                    put("level", level)
                    put("type", type)
                    put("message", message)
                    throwable?.let { put("throwable", it.stackTraceToString()) }
                    put("data", JsonObject(data.mapValues { (_, v) -> v.toJsonValue() }))
                    put("appId", appId)
                    put("userId", internalUserId)
                    put("sdkVersion", sdkVersion)
                    put("isHoldout", isHoldout)
                    // Read inside the launched coroutine, so this reflects the environment when
                    // the record is built, not when the report was made.
                    put("environment", Json.encodeToJsonElement(eventRepository.getEnvironmentAttributes()))
                }
                // Each report is sent alone as a one-element batch; a failed Result is logged, not
                // retried.
                client.send(listOf(record)).onFailure {
                    GarsavanLogger.warn(TAG, "Remote debug log not sent: ${it.message}")
                }
            } catch (e: Exception) {
                // Catches exceptions from building or encoding the record so that none escapes the
                // launched coroutine.
                GarsavanLogger.warn(TAG, "Remote debug log failed: ${e.message}")
            }
        }
    }

    /**
     * Booleans and numbers keep their JSON type, while anything else is stored as its toString
     * text; for example, listOf(1, 2) becomes "[1, 2]".
     */
    private fun Any?.toJsonValue() = when (this) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        else -> JsonPrimitive(toString())
    }

    private companion object {
        const val TAG = "RemoteDebugLog"
    }
}
