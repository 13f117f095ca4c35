/*
 * Builds typed analytics events for ads, purchases, sessions, installs, impressions, user state
 * and custom types, and hands each one to queueEvent as extension functions on EventRepository.
 * Every logging function first calls createBaseEventParams, takes the event ID, app ID, event time
 * and user ID from that one result, copies the caller's fields into the event class, and returns
 * queueEvent's Result unchanged. The track and cooldown wrappers fill fixed null or false values
 * and delegate to the ad show failed and bid response loggers. On the revenue, creative ID and bid
 * response events, the mediator country code is stored in the event's ip field.
 */
package com.garsavan.ads.internal.repository

import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.internal.backend.model.AdClickedEvent
import com.garsavan.internal.backend.model.AdHiddenEvent
import com.garsavan.internal.backend.model.AdReviewCreativeIdGeneratedEvent
import com.garsavan.internal.backend.model.AdShowFailedEvent
import com.garsavan.internal.backend.model.BidResponseEvent
import com.garsavan.internal.backend.model.CustomEvent
import com.garsavan.internal.backend.model.EstimatedAdRevenueEvent
import com.garsavan.internal.backend.model.FullStateUpdateEvent
import com.garsavan.internal.backend.model.ImpressionEvent
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.InstallEvent
import com.garsavan.internal.backend.model.PartialStateUpdateEvent
import com.garsavan.internal.backend.model.PurchaseEvent
import com.garsavan.internal.backend.model.SessionStartEvent
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger

/**
 * Log tag used only when logCustomEvent rejects an event type.
 */
private const val TAG = "GarsavanAnalytics"

/**
 * Fixed unfilledReason that logBidRequestSkippedDueToCooldown writes, so cooldown skips carry a
 * constant reason rather than an error message like the initialization wrapper's.
 */
private const val COOLDOWN_SKIP_REASON = "skipped because of cooldown"

/**
 * Logs an ad hidden event when an ad disappears from view
 */
internal suspend fun EventRepository.logAdHiddenEvent(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    cpmFloorAdUnitId: String?,
    adFormat: String?,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?
): Result<Boolean> {
    // Taking all four shared fields from a single base object keeps the event ID, time and user ID
    // of one event consistent with each other.
    val base = createBaseEventParams()
    val event = AdHiddenEvent(
        eventId = base.eventId,
        appId = base.appId,
        eventTime = base.eventTime,
        userId = base.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = cpmFloorAdUnitId,
        adFormat = adFormat,
        adSource = source,
        creativeId = creativeId,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        placementTag = placementTag
    )
    // No error handling here; any failure from queueing reaches the caller inside the Result.
    return queueEvent(event)
}

/**
 * Reports a show failure that happened before any ad existed, so request, load, source, creative
 * and floor ad unit IDs are all null. The Result of logAdShowFailedEvent is discarded, so callers
 * cannot see a queueing failure.
 */
internal suspend fun EventRepository.trackAdShowFailedDueToInitializationError(
    adFormat: String?,
    errorMsg: String,
    initOutcome: InitOutcome?,
    isHoldout: Boolean,
) {
    logAdShowFailedEvent(
        requestId = null,
        adLoadId = null,
        adFormat = adFormat,
        source = null,
        isHoldout = isHoldout,
        creativeId = null,
        initOutcome = initOutcome,
        errorMsg = errorMsg,
        cpmFloorAdUnitId = null
    )
}

/**
 * Logs an ad show failed event.
 */
internal suspend fun EventRepository.logAdShowFailedEvent(
    requestId: String?,
    adLoadId: String?,
    adFormat: String?,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    errorMsg: String?,
    cpmFloorAdUnitId: String?
): Result<Boolean> {
    val base = createBaseEventParams()
    // Unlike the revenue, creative ID and bid response events, ip is always null for show
    // failures.
    val event = AdShowFailedEvent(
        eventId = base.eventId,
        appId = base.appId,
        eventTime = base.eventTime,
        userId = base.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = cpmFloorAdUnitId,
        adFormat = adFormat,
        adSource = source,
        creativeId = creativeId,
        ip = null,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        errorMsg = errorMsg,
    )
    return queueEvent(event)
}

/**
 * Logs an ad clicked event when a user clicks on an ad
 */
internal suspend fun EventRepository.logAdClickedEvent(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    cpmFloorAdUnitId: String?,
    adFormat: String?,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?
): Result<Boolean> {
    val base = createBaseEventParams()
    // ip is always null for clicks; placementTag is carried, unlike the show failed event.
    val event = AdClickedEvent(
        eventId = base.eventId,
        appId = base.appId,
        eventTime = base.eventTime,
        userId = base.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = cpmFloorAdUnitId,
        adFormat = adFormat,
        adSource = source,
        creativeId = creativeId,
        ip = null,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        placementTag = placementTag
    )
    return queueEvent(event)
}

/**
 * Logs an ad review creative id generated event when a creative ID is generated.
 */
internal suspend fun EventRepository.logAdReviewCreativeIdGeneratedEvent(
    requestId: String?,
    adLoadId: String?,
    cpmFloorAdUnitId: String?,
    adFormat: String?,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    mediatorCountryCode: String?
): Result<Boolean> {
    val base = createBaseEventParams()
    // The mediatorCountryCode parameter is written into the ip field of the event.
    val event = AdReviewCreativeIdGeneratedEvent(
        eventId = base.eventId,
        appId = base.appId,
        eventTime = base.eventTime,
        userId = base.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = cpmFloorAdUnitId,
        adFormat = adFormat,
        adSource = source,
        creativeId = creativeId,
        ip = mediatorCountryCode,
        isHoldout = isHoldout,
        initOutcome = initOutcome
    )
    return queueEvent(event)
}

/**
 * Logs an estimated ad revenue event
 */
internal suspend fun EventRepository.logEstimatedAdRevenueEvent(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    cpmFloorAdUnitId: String?,
    adFormat: String?,
    source: String?,
    totalAmount: Double?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    placementFormat: String?,
    mediatorCountryCode: String?,
    mediator: String?,
    consent: ConsentSnapshot,
    overrideBidFloor: Double? = null,
    isFallback: Boolean? = null
): Result<Boolean> {
    val base = createBaseEventParams()
    // The consent snapshot is split into two flags, hasUserConsent and doNotSell. overrideBidFloor
    // and isFallback default to null, so callers that omit them send null values.
    val event = EstimatedAdRevenueEvent(
        eventId = base.eventId,
        appId = base.appId,
        eventTime = base.eventTime,
        userId = base.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = cpmFloorAdUnitId,
        adFormat = adFormat,
        adSource = source,
        creativeId = creativeId,
        ip = mediatorCountryCode,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        totalAmount = totalAmount,
        placementTag = placementTag,
        placementFormat = placementFormat,
        mediator = mediator,
        overrideBidFloor = overrideBidFloor,
        isFallback = isFallback,
        hasUserConsent = consent.hasUserConsent,
        doNotSell = consent.doNotSell
    )
    return queueEvent(event)
}

/**
 * Reports an initialization failure as an unfilled bid response: isFilled is false, errorMsg
 * becomes unfilledReason, and adFormat fills both adFormat and placementFormat. All load and bid
 * values are null, and the Result is discarded.
 */
internal suspend fun EventRepository.trackSequentialCallDueToInitializationError(
    adFormat: String?,
    errorMsg: String,
    initOutcome: InitOutcome?,
    isHoldout: Boolean,
    mediator: String?,
    consent: ConsentSnapshot,
) {
    logBidResponseEvent(
        requestId = null,
        adLoadId = null,
        placementTag = null,
        adFormat = adFormat,
        adSource = null,
        cpmFloorAdUnitId = null,
        isFilled = false,
        unfilledReason = errorMsg,
        winningBidValue = null,
        creativeId = null,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        latencyMillis = null,
        placementFormat = adFormat,
        mediatorCountryCode = null,
        mediator = mediator,
        consent = consent,
    )
}

/**
 * Logs a bid response event
 */
internal suspend fun EventRepository.logBidResponseEvent(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    adFormat: String?,
    adSource: String?,
    cpmFloorAdUnitId: String?,
    isFilled: Boolean,
    unfilledReason: String?,
    winningBidValue: Double?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    latencyMillis: Long?,
    placementFormat: String?,
    mediatorCountryCode: String?,
    mediator: String?,
    consent: ConsentSnapshot,
    overrideBidFloor: Double? = null,
    isFallback: Boolean? = null,
): Result<Boolean> {
    val base = createBaseEventParams()
    // Both real bid responses and synthetic unfilled ones from the wrappers pass through here. For
    // a wrapper call, isFilled is false and winningBidValue and latencyMillis are null.
    val event = BidResponseEvent(
        eventId = base.eventId,
        appId = base.appId,
        eventTime = base.eventTime,
        userId = base.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = cpmFloorAdUnitId,
        adFormat = adFormat,
        adSource = adSource,
        creativeId = creativeId,
        ip = mediatorCountryCode,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        isFilled = isFilled,
        winningBidValue = winningBidValue,
        latencyMillis = latencyMillis,
        placementTag = placementTag,
        placementFormat = placementFormat,
        unfilledReason = unfilledReason,
        mediator = mediator,
        overrideBidFloor = overrideBidFloor,
        isFallback = isFallback,
        hasUserConsent = consent.hasUserConsent,
        doNotSell = consent.doNotSell,
    )
    return queueEvent(event)
}

/**
 * Logs an in-app purchase event with revenue information
 */
internal suspend fun EventRepository.logPurchaseEvent(
    productId: String,
    currency: String,
    amount: Double,
    status: String,
    errorCode: String? = null,
    referenceId: String? = null,
    customPayload: Map<String, kotlinx.serialization.json.JsonElement>? = null
): Result<Boolean> {
    val base = createBaseEventParams()
    // currency is stored as currencyCode and amount as totalAmount; neither is checked here, so
    // zero or negative amounts are queued as given.
    val event = PurchaseEvent(
        eventId = base.eventId,
        appId = base.appId,
        eventTime = base.eventTime,
        userId = base.userId,
        productId = productId,
        currencyCode = currency,
        totalAmount = amount,
        status = status,
        errorCode = errorCode,
        referenceId = referenceId,
        customPayload = customPayload
    )
    return queueEvent(event)
}

/**
 * Logs a session start event after refreshing the session
 */
internal suspend fun EventRepository.logSessionStartEvent(
    customPayload: Map<String, kotlinx.serialization.json.JsonElement>? = null
): Result<Boolean> {
    val base = createBaseEventParams()
    val event = SessionStartEvent(
        eventId = base.eventId,
        appId = base.appId,
        eventTime = base.eventTime,
        userId = base.userId,
        customPayload = customPayload
    )
    // The base fields are captured before refreshSession runs, so this event carries the ID, time
    // and user read before the refresh. Moving createBaseEventParams below this line would change
    // that. The refresh also happens even if queueEvent later fails.
    refreshSession()
    return queueEvent(event)
}

/**
 * Logs an install event with the current app version
 */
internal suspend fun EventRepository.logInstallEvent(
    customPayload: Map<String, kotlinx.serialization.json.JsonElement>? = null
): Result<Boolean> {
    val base = createBaseEventParams()
    // Only appVersion is read from the environment attributes.
    val environmentAttributes = getEnvironmentAttributes()
    val event = InstallEvent(
        eventId = base.eventId,
        appId = base.appId,
        eventTime = base.eventTime,
        userId = base.userId,
        appVersion = environmentAttributes.appVersion,
        customPayload = customPayload
    )
    return queueEvent(event)
}

/**
 * Logs an impression event
 */
internal suspend fun EventRepository.logImpressionEvent(
    value: Double,
    type: String,
    mediator: String,
    source: String,
    placement: String? = null,
    customPayload: Map<String, kotlinx.serialization.json.JsonElement>? = null
): Result<Boolean> {
    val base = createBaseEventParams()
    // value, type, mediator and source are required; placement and customPayload may be null and
    // are passed through as given.
    val event = ImpressionEvent(
        eventId = base.eventId,
        appId = base.appId,
        eventTime = base.eventTime,
        userId = base.userId,
        value = value,
        type = type,
        mediator = mediator,
        source = source,
        placement = placement,
        customPayload = customPayload
    )
    return queueEvent(event)
}

/**
 * Logs a state update event to update user attributes
 */
internal suspend fun EventRepository.logFullStateUpdateEvent(
    attributes: Map<String, kotlinx.serialization.json.JsonElement>
): Result<Boolean> {
    val base = createBaseEventParams()
    // Built the same way as the partial update; only the event class differs. The attributes map
    // is passed through without filtering or merging.
    val event = FullStateUpdateEvent(
        eventId = base.eventId,
        appId = base.appId,
        eventTime = base.eventTime,
        userId = base.userId,
        userStateAttributes = attributes
    )
    return queueEvent(event)
}

/**
 * Logs a partial state update event to update specific user attributes
 */
internal suspend fun EventRepository.logPartialStateUpdateEvent(
    attributes: Map<String, kotlinx.serialization.json.JsonElement>
): Result<Boolean> {
    val base = createBaseEventParams()
    val event = PartialStateUpdateEvent(
        eventId = base.eventId,
        appId = base.appId,
        eventTime = base.eventTime,
        userId = base.userId,
        userStateAttributes = attributes
    )
    return queueEvent(event)
}

/**
 * Expression body, so it returns logBidResponseEvent's Result. isHoldout is always false, adUnitId
 * becomes cpmFloorAdUnitId, adFormat fills both format fields, and isFallback stays at its null
 * default.
 */
internal suspend fun EventRepository.logBidRequestSkippedDueToCooldown(
    requestId: String?,
    adUnitId: String?,
    adFormat: String?,
    mediator: String?,
    mediatorCountryCode: String?,
    initOutcome: InitOutcome?,
    consent: ConsentSnapshot,
    overrideBidFloor: Double? = null,
) = logBidResponseEvent(
    requestId = requestId,
    adLoadId = null,
    placementTag = null,
    adFormat = adFormat,
    adSource = null,
    cpmFloorAdUnitId = adUnitId,
    isFilled = false,
    unfilledReason = COOLDOWN_SKIP_REASON,
    winningBidValue = null,
    creativeId = null,
    isHoldout = false,
    initOutcome = initOutcome,
    latencyMillis = null,
    placementFormat = adFormat,
    mediatorCountryCode = mediatorCountryCode,
    mediator = mediator,
    consent = consent,
    overrideBidFloor = overrideBidFloor
)

/**
 * The pattern needs one or more lowercase letters first, then any number of groups, each an
 * uppercase letter followed by zero or more lowercase letters. "levelUp" and "levelUP" pass.
 * "LevelUp" fails on the leading capital, "level_up" and "level2" fail on the non-letter, and an
 * empty string fails because the first group needs at least one letter. The Regex is compiled
 * again on every call.
 */
internal suspend fun EventRepository.logCustomEvent(
    eventType: String,
    properties: Map<String, kotlinx.serialization.json.JsonElement>? = null
): Result<Boolean> {
    // Validate eventType before proceeding
    if (!Regex("^[a-z]+(?:[A-Z][a-z]*)*$").matches(eventType)) {
        val errorMsg =
            "Custom eventType '$eventType' is invalid. Must contain only letters in camelCase"
        // The rejection is both logged and returned, so a caller that ignores the Result still
        // leaves a trace in the log.
        GarsavanLogger.error(TAG, "Event dropped: $errorMsg")
        // Returns before createBaseEventParams and queueEvent, so no event ID is generated and
        // nothing is queued for an invalid type.
        return Result.failure(IllegalArgumentException(errorMsg))
    }

    // Reached only for event types that match the pattern.
    val base = createBaseEventParams()
    // The properties parameter is stored as customPayload; a null map is passed through as null.
    val event = CustomEvent(
        eventId = base.eventId,
        appId = base.appId,
        eventTime = base.eventTime,
        userId = base.userId,
        eventType = eventType,
        customPayload = properties
    )
    // Same contract as the other loggers: the Result from queueEvent is returned unchanged.
    return queueEvent(event)
}
