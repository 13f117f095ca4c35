/*
 * Holds one event of the serial type "custom", a CoreEvent whose fields all override the parent's;
 * only the payload, environment attributes and holdout flag are optional.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The three nullable fields default to null, so JSON that omits them still decodes, and "custom"
 * is the name kotlinx.serialization records for this subtype when it is encoded polymorphically.
 */
@Serializable
@SerialName("custom")
public data class CustomEvent(
    override val eventType: String,
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null,
    override val isHoldout: Boolean? = null
) : CoreEvent()
