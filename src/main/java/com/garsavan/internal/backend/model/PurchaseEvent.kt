/*
 * Models a purchase as a serializable CoreEvent subclass, adding product, currency, amount and
 * status to the shared event fields, with optional error and reference identifiers.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The opt-in is needed because EncodeDefault is experimental; the "purchase" serial name is how
 * kotlinx.serialization tells this subclass apart when CoreEvent is serialized polymorphically.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("purchase")
data class PurchaseEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val productId: String,
    val currencyCode: String,
    val totalAmount: Double,
    val status: String,
    val errorCode: String? = null,
    val referenceId: String? = null,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null,
    override val isHoldout: Boolean? = null
) : CoreEvent() {
    // Always written, even though it only ever holds its default value
    @EncodeDefault
    override val eventType: String = "purchase"
}
