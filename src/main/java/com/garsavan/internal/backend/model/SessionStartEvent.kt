/*
 * Models a session-start event as a serializable CoreEvent; the payload, environment and holdout
 * fields may be null.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The serial name "sessionStart" identifies this class when it is encoded polymorphically as a
 * CoreEvent.
 */
@Serializable
@SerialName("sessionStart")
data class SessionStartEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null,
    override val isHoldout: Boolean? = null
) : CoreEvent() {
    /**
     * Writes eventType to the output even though it always equals its default.
     */
    @EncodeDefault
    override val eventType: String = "sessionStart"
}
