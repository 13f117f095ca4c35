/*
 * Records that queued events were evicted under the event type eventEviction, carrying only the
 * base ids, time and optional environment attributes.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Queued events were dropped because the queue was full. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("eventEviction")
internal data class EventEvictionEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : BaseEvent() {
    /**
     * Forces eventType into the output even though it holds its default value.
     */
    @EncodeDefault
    override val eventType: String = "eventEviction"
}
