/*
 * Models an install event serialized with kotlinx.serialization as a CoreEvent subtype; it adds
 * appVersion to the shared event fields, and the nullable fields default to null.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The opt-in is required because EncodeDefault is an experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("install")
internal data class InstallEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val appVersion: String,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null,
    override val isHoldout: Boolean? = null,
) : CoreEvent() {
    // Always written to the payload, even though it only ever holds the default value
    @EncodeDefault
    override val eventType: String = "install"
}
