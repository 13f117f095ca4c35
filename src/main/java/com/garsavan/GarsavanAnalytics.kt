package com.garsavan

/**
 * Analytics events sent to the Garsavan backend. Every call returns at once; the event is queued,
 * persisted and sent in the background. Payloads are JSON objects given as strings.
 */
interface GarsavanAnalytics {
    /**
     * errorCode and referenceId may be null; the example logs a successful purchase without an
     * error code.
     */
    fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?,
    )

    fun logSessionStartEvent(customPayloadJson: String?)

    /**
     * The payload may be null, as in the example's install event.
     */
    fun logInstallEvent(customPayloadJson: String?)

    fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?,
    )

    fun logCustomEvent(eventType: String, customPayloadJson: String?)

    fun logFullStateUpdateEvent(userStateAttributesJson: String)

    fun logPartialStateUpdateEvent(userStateAttributesJson: String)
}
