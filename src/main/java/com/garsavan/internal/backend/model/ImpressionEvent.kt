package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Event fired when an ad impression is recorded.
 *
 * `type` is written under the JSON property name `impressionType`.
 */
@Serializable
@SerialName("impression")
data class ImpressionEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val value: Double,
    /** Wire name `impressionType`. */
    @SerialName("impressionType")
    val type: String,
    val mediator: String,
    val source: String,
    val placement: String? = null,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null,
    override val isHoldout: Boolean? = null,
) : CoreEvent() {
    /** Always written, even though it only ever holds its default. */
    @EncodeDefault
    override val eventType: String = "impression"
}
