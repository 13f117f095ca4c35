package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Events that set the user's state attributes, in full or in part. */
@Serializable
sealed class StateUpdateEvent : BaseEvent() {
    /**
     * Never null; an update without attributes carries an empty map.
     */
    abstract val userStateAttributes: Map<String, JsonElement>
    abstract val isHoldout: Boolean?
}
