/*
 * Checks and trims event payloads before they are queued. validatePayload walks a flat map of JSON
 * values and returns the first rule it breaks as a message, or null. correctPayloadStrings
 * shortens strings among top-level values and array elements of such a map. withCappedStrings
 * encodes a whole event, shortens strings at every depth except the top-level identity keys, and
 * decodes it again. Both paths end in String.truncate and log a warning for each string they
 * shorten.
 */
package com.garsavan.internal.backend.model

import com.garsavan.internal.util.GarsavanLogger
import kotlinx.serialization.json.*

private const val TAG = "GarsavanAnalytics"

/**
 * validatePayload uses this as the cap on both the number of keys in a payload and the number of
 * elements in an array.
 */
internal const val MAX_PROPERTIES = 100
internal const val MAX_STRING_LENGTH = 200
/**
 * Its length (14) is subtracted from the limit, so a truncated string still comes out exactly
 * maxLength long.
 */
internal const val TRUNCATION_SUFFIX = "...[truncated]"

fun JsonElement.isBoolean(): Boolean =
    this is JsonPrimitive && booleanOrNull != null

fun JsonElement.isNull(): Boolean = this is JsonNull

/**
 * longOrNull and doubleOrNull parse content, so a quoted numeric string such as "5" also counts as
 * a number.
 */
fun JsonPrimitive.isNumber(): Boolean =
    longOrNull != null || doubleOrNull != null

fun String.truncate(maxLength: Int = MAX_STRING_LENGTH): String {
    if (this.length <= maxLength) return this
    // A 250-character string becomes its first 186 characters plus the suffix, 200 in total.
    // maxLength must be at least the suffix length, or take gets a negative count and throws.
    return take(maxLength - TRUNCATION_SUFFIX.length) + TRUNCATION_SUFFIX
}

/**
 * Returns an error message if the payload fails validation, or null if valid.
 */
fun validatePayload(payload: Map<String, JsonElement>, payloadName: String): String? {
    if (payload.size > MAX_PROPERTIES) {
        return "$payloadName has more than $MAX_PROPERTIES properties"
    }
    for ((key, value) in payload) {
        when (value) {
            is JsonPrimitive -> {
                val ok = value.isString || value.isNumber() || value.isBoolean() || value.isNull()
                if (!ok) return "$payloadName['$key'] has illegal primitive type"
            }

            is JsonArray -> {
                // Empty arrays pass without any element type check.
                if (value.isEmpty()) continue
                if (value.size > MAX_PROPERTIES) {
                    return "$payloadName['$key'] has more than $MAX_PROPERTIES elements"
                }
                val first = value.first()
                // The first element fixes the array's type. The string branch is tested first, so
                // a quoted number in first place makes it an array of strings.
                when {
                    first is JsonPrimitive && first.isString -> {
                        if (!value.all { (it as? JsonPrimitive)?.isString == true }) {
                            return "$payloadName['$key'] must be an array of strings"
                        }
                    }

                    first is JsonPrimitive && first.isNumber() -> {
                        if (!value.all { (it as? JsonPrimitive)?.isNumber() == true }) {
                            return "$payloadName['$key'] must be an array of numbers"
                        }
                    }

                    first is JsonPrimitive && first.isBoolean() -> {
                        if (!value.all { (it as? JsonPrimitive)?.isBoolean() == true }) {
                            return "$payloadName['$key'] must be an array of booleans"
                        }
                    }

                    else -> return "$payloadName['$key'] has illegal array type"
                }
            }

            else -> return "$payloadName['$key'] contains nested objects which are not allowed"
        }
    }
    // Reached only when every entry passed, which callers read as valid.
    return null
}

/**
 * Returns a copy of [payload] with over-length strings truncated to [MAX_STRING_LENGTH].
 */
fun correctPayloadStrings(payload: Map<String, JsonElement>, eventName: String): Map<String, JsonElement> =
    payload.mapValues { (key, value) ->
        when (value) {
            is JsonPrimitive -> value.truncateIfNeeded(eventName, key)
            is JsonArray -> JsonArray(value.mapIndexed { i, el ->
                if (el is JsonPrimitive) el.truncateIfNeeded(eventName, "$key[$i]") else el
            })

            else -> value
        }
    }

/**
 * Truncates over-length strings anywhere in [this] event's JSON form.
 * Identity fields (`eventId`, `appId`, `userId`) are skipped; everything else is
 * passed through [String.truncate].
 *
 * On any failure a warning is logged and the event is returned unchanged.
 */
fun BaseEvent.withCappedStrings(json: Json): BaseEvent = runCatching {
    // Encoding through the serializer exposes every field as JSON so nested strings can be
    // reached.
    val tree = json.encodeToJsonElement(BaseEvent.serializer(), this).jsonObject
    val capped = JsonObject(tree.mapValues { (key, value) ->
        if (key in UNCAPPED_IDENTITY_KEYS) value else value.capStrings(eventName = eventType)
    })
    // An equal tree means nothing was truncated, so the original instance is returned and the
    // decode is skipped.
    if (capped == tree) this else json.decodeFromJsonElement(BaseEvent.serializer(), capped)
}.getOrElse { e ->
    GarsavanLogger.warn(TAG, "Could not cap strings in $eventType, queueing it as is: ${e.message}")
    // Encode or decode failures land here, and the event goes on untruncated.
    this
}

/**
 * Only top-level keys are exempt; fields with these names deeper in the tree are still capped.
 */
private val UNCAPPED_IDENTITY_KEYS = setOf("eventId", "appId", "userId")

/**
 * Rebuilds objects and arrays recursively, leaving non-string primitives as they are.
 */
private fun JsonElement.capStrings(eventName: String): JsonElement = when (this) {
    is JsonObject -> JsonObject(mapValues { (_, v) -> v.capStrings(eventName) })
    is JsonArray -> JsonArray(map { it.capStrings(eventName) })
    is JsonPrimitive -> {
        if (!isString) this
        else {
            val capped = content.truncate()
            if (capped == content) this
            else {
                GarsavanLogger.warn(TAG, "String too long in $eventName, truncated: $capped")
                JsonPrimitive(capped)
            }
        }
    }
}

/**
 * Non-string primitives come back unchanged. String ones are always rebuilt, even when nothing was
 * cut.
 */
fun JsonPrimitive.truncateIfNeeded(eventName: String, key: String): JsonPrimitive {
    if (!isString) return this
    val truncated = content.truncate(eventName, key)
    return JsonPrimitive(truncated)
}

/**
 * key is the path passed in, for example "tags[2]" for an array element, and appears in the
 * warning.
 */
fun String.truncate(eventName: String, key: String, maxLength: Int = MAX_STRING_LENGTH): String {
    if (this.length > maxLength) {
        GarsavanLogger.warn(TAG, "String too long in $eventName.$key, truncated")
        return truncate(maxLength)
    }
    return this
}
