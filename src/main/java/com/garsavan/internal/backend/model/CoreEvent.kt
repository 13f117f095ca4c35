package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Analytics events that carry the app's own custom payload. */
@Serializable
sealed class CoreEvent : BaseEvent() {
    /**
     * Null when the event carries no custom payload.
     */
    abstract val customPayload: Map<String, JsonElement>?
    abstract val isHoldout: Boolean?
}
