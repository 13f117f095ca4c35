/*
 * Each public method calls log() with an event name and a block that calls an EventRepository
 * extension function. log() launches that block in the given scope and returns at once. Payload
 * parsing happens inside the block, so a malformed payload fails in the coroutine and is caught
 * there, instead of throwing at the caller.
 */
package com.garsavan.internal

import com.garsavan.GarsavanAnalytics
import com.garsavan.ads.internal.repository.logCustomEvent
import com.garsavan.ads.internal.repository.logFullStateUpdateEvent
import com.garsavan.ads.internal.repository.logImpressionEvent
import com.garsavan.ads.internal.repository.logInstallEvent
import com.garsavan.ads.internal.repository.logPartialStateUpdateEvent
import com.garsavan.ads.internal.repository.logPurchaseEvent
import com.garsavan.ads.internal.repository.logSessionStartEvent
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * The public analytics calls: each parses its JSON payload and queues the event in [scope], so
 * callers never wait; a bad payload or a refused event is logged.
 */
internal class AnalyticsImpl(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
) : GarsavanAnalytics {

    override fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?,
    ) = log("purchase") {
        // parse() runs inside the launched block, so invalid JSON is caught by log()'s
        // runCatching.
        logPurchaseEvent(productId, currencyCode, totalAmount, status, errorCode, referenceId, parse(customPayloadJson))
    }

    override fun logSessionStartEvent(customPayloadJson: String?) =
        log("sessionStart") { logSessionStartEvent(parse(customPayloadJson)) }

    override fun logInstallEvent(customPayloadJson: String?) =
        log("install") { logInstallEvent(parse(customPayloadJson)) }

    override fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?,
    ) = log("impression") { logImpressionEvent(value, type, mediator, source, placement, parse(customPayloadJson)) }

    /**
     * The app's own event type is also used as the name in the failure log.
     */
    override fun logCustomEvent(eventType: String, customPayloadJson: String?) =
        log(eventType) { logCustomEvent(eventType, parse(customPayloadJson)) }

    /**
     * State updates always pass a map: a null or blank payload becomes an empty map. JSON that is
     * not an object makes jsonObject throw, e.g. "[1]".
     */
    override fun logFullStateUpdateEvent(userStateAttributesJson: String) =
        log("fullStateUpdate") { logFullStateUpdateEvent(parse(userStateAttributesJson) ?: emptyMap()) }

    override fun logPartialStateUpdateEvent(userStateAttributesJson: String) =
        log("partialStateUpdate") { logPartialStateUpdateEvent(parse(userStateAttributesJson) ?: emptyMap()) }

    /** A null or blank payload is no payload; anything else must be a JSON object. */
    private fun parse(json: String?): Map<String, JsonElement>? =
        json?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject }

    private fun log(name: String, block: suspend EventRepository.() -> Result<Boolean>) {
        scope.launch {
            // runCatching turns a thrown exception into a failure, and a failed Result from the
            // repository passes through unchanged. Only failures are logged; a success with either
            // Boolean value logs nothing.
            runCatching { eventRepository.block() }.getOrElse { Result.failure(it) }
                .onFailure { GarsavanLogger.error(TAG, "Failed to log $name event: ${it.message}", it) }
        }
    }

    private companion object {
        const val TAG = "GarsavanAnalytics"
    }
}
