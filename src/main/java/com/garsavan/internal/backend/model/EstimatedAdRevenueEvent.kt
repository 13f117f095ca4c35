/*
 * Carries one shown ad's estimated revenue under the event type estimatedAdRevenue, with the base
 * ids and time, the ad's load, unit, format, source and floor details, and the user's holdout and
 * consent flags. Most fields are nullable, so any of them may be missing.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The mediation SDK's revenue estimate for a shown ad. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("estimatedAdRevenue")
internal data class EstimatedAdRevenueEvent(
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
    val totalAmount: Double?,
    val placementTag: String?,
    val placementFormat: String?,
    val mediator: String?,
    val overrideBidFloor: Double?,
    val isFallback: Boolean?,
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : BaseEvent() {
    @EncodeDefault
    override val eventType: String = "estimatedAdRevenue"
}
