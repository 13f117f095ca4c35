/*
 * Reports a finished SDK initialization with the holdout state, how the config resolved, whether
 * it timed out, the applied settings, the cache timestamp when there is one, and two latencies in
 * milliseconds.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** SDK initialization finished, with how the config resolved and how long it took. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("sdkInitializeCompleted")
internal data class SdkInitializeCompletedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val isHoldout: Boolean,
    val initOutcome: InitOutcome,
    val didTimeout: Boolean,
    val settings: InitSettingsPayload,
    val storedDataTimestamp: Long?,
    val initializationLatencyMs: Long,
    val garsavanInitializationLatencyMs: Long,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : BaseEvent() {
    /**
     * Always written, though it equals its default, so the record carries sdkInitializeCompleted.
     */
    @EncodeDefault
    override val eventType: String = "sdkInitializeCompleted"
}
