/*
 * Holds one user's attribute values as JSON elements together with event, app and user identifiers
 * and a timestamp, as a kotlinx.serialization subtype of StateUpdateEvent; the environment and
 * holdout fields default to null.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * State update event serialized with the "partialStateUpdate" discriminator.
 */
@Serializable
@SerialName("partialStateUpdate")
internal data class PartialStateUpdateEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val userStateAttributes: Map<String, JsonElement>,
    override val environmentAttributes: EnvironmentAttributes? = null,
    override val isHoldout: Boolean? = null
) : StateUpdateEvent() {
    /**
     * Forces eventType into the encoded JSON even though it equals its default, which
     * kotlinx.serialization otherwise omits unless encodeDefaults is enabled.
     */
    @EncodeDefault
    override val eventType: String = "partialStateUpdate"
}
