/*
 * Declares the sealed root of all ingest events, plus two helpers that each return an event with
 * one field replaced. Both helpers branch on the concrete subclass and call that subclass's own
 * copy, because the sealed parent declares no copy. The parent has no copy because it is not a
 * data class. Because the class is sealed, both when expressions are exhaustive without an else
 * branch. Adding a new subclass therefore fails to compile until it is listed in both helpers.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Every event sent to the ingest endpoint. Encoded polymorphically: the subclass's serial name is
 * the type discriminator ("type" on the wire, "_type" in the persisted queue).
 */
@Serializable
sealed class BaseEvent {
    abstract val eventType: String
    abstract val eventId: String
    abstract val appId: String
    abstract val eventTime: Long
    abstract val userId: String
    /**
     * Nullable so events can be built without environment data; withEnvironmentAttributes returns
     * a copy with it set.
     */
    abstract val environmentAttributes: EnvironmentAttributes?
}

/**
 * Each branch's copy yields the concrete subclass, which is widened back to BaseEvent. The
 * receiver itself is never modified, and every subclass is covered.
 */
internal fun BaseEvent.withEnvironmentAttributes(
    attrs: EnvironmentAttributes
): BaseEvent =
    when (this) {
        is PurchaseEvent -> copy(environmentAttributes = attrs)
        is SessionStartEvent -> copy(environmentAttributes = attrs)
        is InstallEvent -> copy(environmentAttributes = attrs)
        is ImpressionEvent -> copy(environmentAttributes = attrs)
        is CustomEvent -> copy(environmentAttributes = attrs)
        is FullStateUpdateEvent -> copy(environmentAttributes = attrs)
        is PartialStateUpdateEvent -> copy(environmentAttributes = attrs)
        is AdClickedEvent -> copy(environmentAttributes = attrs)
        is AdHiddenEvent -> copy(environmentAttributes = attrs)
        is AdShowFailedEvent -> copy(environmentAttributes = attrs)
        is BidResponseEvent -> copy(environmentAttributes = attrs)
        is EstimatedAdRevenueEvent ->
            copy(environmentAttributes = attrs)
        is AdReviewCreativeIdGeneratedEvent ->
            copy(environmentAttributes = attrs)
        is SdkInitializeAttemptEvent ->
            copy(environmentAttributes = attrs)
        is SdkInitializeFailedEvent ->
            copy(environmentAttributes = attrs)
        is SdkInitializeCompletedEvent ->
            copy(environmentAttributes = attrs)
        is EventEvictionEvent ->
            copy(environmentAttributes = attrs)
    }

// Only event types that carry a holdout flag are copied; all others are returned unchanged.
internal fun BaseEvent.withIsHoldout(isHoldout: Boolean?): BaseEvent =
    when (this) {
        is PurchaseEvent -> copy(isHoldout = isHoldout)
        is SessionStartEvent -> copy(isHoldout = isHoldout)
        is InstallEvent -> copy(isHoldout = isHoldout)
        is ImpressionEvent -> copy(isHoldout = isHoldout)
        is CustomEvent -> copy(isHoldout = isHoldout)
        is FullStateUpdateEvent -> copy(isHoldout = isHoldout)
        is PartialStateUpdateEvent -> copy(isHoldout = isHoldout)
        is AdClickedEvent,
        is AdHiddenEvent,
        is AdShowFailedEvent,
        is BidResponseEvent,
        is EstimatedAdRevenueEvent,
        is AdReviewCreativeIdGeneratedEvent,
        is SdkInitializeAttemptEvent,
        is SdkInitializeFailedEvent,
        is SdkInitializeCompletedEvent,
        is EventEvictionEvent,
        -> this
    }
