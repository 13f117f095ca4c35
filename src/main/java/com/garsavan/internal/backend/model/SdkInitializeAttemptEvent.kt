/*
 * Marks the start of SDK initialization under the event type sdkInitializeAttempt, with only the
 * base ids, time and optional environment attributes.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** SDK initialization started. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("sdkInitializeAttempt")
internal data class SdkInitializeAttemptEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : BaseEvent() {
    @EncodeDefault
    override val eventType: String = "sdkInitializeAttempt"
}
