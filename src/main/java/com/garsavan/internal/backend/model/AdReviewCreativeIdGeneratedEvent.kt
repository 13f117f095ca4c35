/*
 * Serializable record of an ad-review creative id for a shown ad. It carries the load's ids,
 * format, source, creative id, IP, holdout flag and init outcome, but no placement tag. It is
 * encoded as "adReviewCreativeIdGenerated".
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The ad-review service gave a shown ad's creative id. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("adReviewCreativeIdGenerated")
internal data class AdReviewCreativeIdGeneratedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val requestId: String?,
    val adLoadId: String?,
    val cpmFloorAdUnitId: String?,
    val adFormat: String?,
    val adSource: String?,
    val creativeId: String?,
    val ip: String?,
    val isHoldout: Boolean,
    val initOutcome: InitOutcome?,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : BaseEvent() {
    @EncodeDefault
    override val eventType: String = "adReviewCreativeIdGenerated"
}
