package com.garsavan.internal.backend.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** One batch for the ingest endpoint: `{"events": [...]}`, each event tagged with its type. */
@Serializable(with = EventsRequestSerializer::class)
internal data class EventsRequest(val events: List<BaseEvent>)

/** Writes the batch through [BaseEvent]'s polymorphic serializer, so every event carries its type. */
internal object EventsRequestSerializer : KSerializer<EventsRequest> {
    /**
     * A private surrogate. Its List<BaseEvent> is serialized through BaseEvent's polymorphic
     * serializer, so each element carries its type discriminator.
     */
    @Serializable
    @SerialName("EventsRequest")
    private class Body(val events: List<BaseEvent>)

    /**
     * Sharing the surrogate's descriptor keeps the declared shape identical to what serialize
     * writes.
     */
    override val descriptor = Body.serializer().descriptor

    override fun serialize(encoder: Encoder, value: EventsRequest) =
        encoder.encodeSerializableValue(Body.serializer(), Body(value.events))

    override fun deserialize(decoder: Decoder) =
        EventsRequest(decoder.decodeSerializableValue(Body.serializer()).events)
}
