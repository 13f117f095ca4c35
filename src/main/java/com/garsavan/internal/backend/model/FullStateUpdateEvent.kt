package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Full state update carrying the complete set of user state attributes.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("fullStateUpdate")
data class FullStateUpdateEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val userStateAttributes: Map<String, JsonElement>,
    override val environmentAttributes: EnvironmentAttributes? = null,
    override val isHoldout: Boolean? = null
) : StateUpdateEvent() {
    // Always written out, even though it holds its default value
    @EncodeDefault
    override val eventType: String = "fullStateUpdate"
}
