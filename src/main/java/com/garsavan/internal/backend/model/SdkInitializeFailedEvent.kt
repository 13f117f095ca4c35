/*
 * Reports a failed SDK initialization with an optional failure message, besides the base ids, time
 * and environment attributes.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** SDK initialization failed. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("sdkInitializeFailed")
internal data class SdkInitializeFailedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val failureMessage: String?,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : BaseEvent() {
    /**
     * Written even at its default value, so sdkInitializeFailed appears in the output.
     */
    @EncodeDefault
    override val eventType: String = "sdkInitializeFailed"
}
