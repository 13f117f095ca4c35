/*
 * Builds SDK initialization analytics events and sends any event to the events API client after
 * enriching and checking it. Each log method takes one set of base parameters (a new id, the
 * current time, the app id and the user id) from createBaseEventParams, wraps them in its event
 * type and passes the result to queueEvent. queueEvent adds environment attributes and the current
 * holdout flag, then validates the payload. It then caps string lengths with the client's
 * persistence JSON, records activity time and returns the client's queue result. Events that fail
 * validation are logged and returned as failures without reaching the client.
 */
package com.garsavan.internal.repository

import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.BaseEventParams
import com.garsavan.internal.backend.model.CoreEvent
import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.InitSettingsPayload
import com.garsavan.internal.backend.model.SdkInitializeAttemptEvent
import com.garsavan.internal.backend.model.SdkInitializeCompletedEvent
import com.garsavan.internal.backend.model.SdkInitializeFailedEvent
import com.garsavan.internal.backend.model.StateUpdateEvent
import com.garsavan.internal.backend.model.validatePayload
import com.garsavan.internal.backend.model.withCappedStrings
import com.garsavan.internal.backend.model.withEnvironmentAttributes
import com.garsavan.internal.backend.model.withIsHoldout
import com.garsavan.internal.service.AttributesProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.serialization.json.JsonElement

internal class EventRepository(
    private val eventsApiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val userId: String,
    private val version: String,
    private val attributesProvider: AttributesProvider,
    private val uniqueIdGenerator: UniqueIdGenerator = UniqueIdGenerator(),
    private val isHoldoutProvider: () -> Boolean? = { false },
) {
    companion object {
        private const val TAG = "GarsavanAnalytics"
    }

    suspend fun logSdkInitializeAttemptEvent(): Result<Boolean> {
        val baseParams = createBaseEventParams()
        return queueEvent(
            SdkInitializeAttemptEvent(
                eventId = baseParams.eventId,
                appId = baseParams.appId,
                eventTime = baseParams.eventTime,
                userId = baseParams.userId,
            ),
        )
    }

    // A null message is passed through unchanged as the failure message.
    suspend fun logSdkInitializeFailedEvent(message: String?): Result<Boolean> {
        val baseParams = createBaseEventParams()
        return queueEvent(
            SdkInitializeFailedEvent(
                eventId = baseParams.eventId,
                appId = baseParams.appId,
                eventTime = baseParams.eventTime,
                userId = baseParams.userId,
                failureMessage = message,
            ),
        )
    }

    // Although isHoldout is an explicit argument here, queueEvent still applies the provider's
    // holdout value through withIsHoldout afterward.
    suspend fun logSdkInitializeCompletedEvent(
        isHoldout: Boolean,
        initOutcome: InitOutcome,
        didTimeout: Boolean,
        settings: InitSettingsPayload,
        storedDataTimestamp: Long?,
        initializationLatencyMs: Long,
        garsavanInitializationLatencyMs: Long,
    ): Result<Boolean> {
        val baseParams = createBaseEventParams()
        return queueEvent(
            SdkInitializeCompletedEvent(
                eventId = baseParams.eventId,
                appId = baseParams.appId,
                eventTime = baseParams.eventTime,
                userId = baseParams.userId,
                isHoldout = isHoldout,
                initOutcome = initOutcome,
                didTimeout = didTimeout,
                settings = settings,
                storedDataTimestamp = storedDataTimestamp,
                initializationLatencyMs = initializationLatencyMs,
                garsavanInitializationLatencyMs = garsavanInitializationLatencyMs,
            ),
        )
    }

    suspend fun queueEvent(event: BaseEvent): Result<Boolean> {
        val enriched = event.withEnvironmentAttributes(getEnvironmentAttributes())
        val withHoldout = enriched.withIsHoldout(isHoldoutProvider())

        // Validation runs on the fully enriched event, so it checks what would actually be sent.
        // On an error it returns early with an IllegalArgumentException that carries the
        // validator's message.
        validateEvent(withHoldout)?.let { error ->
            GarsavanLogger.error(TAG, "Event dropped: $error")
            return Result.failure(IllegalArgumentException(error))
        }

        // Strings are capped only after validation succeeds, so validation sees the uncapped
        // values.
        val finalEvent = withHoldout.withCappedStrings(EventsApiClient.persistenceJson)
        // Activity time is updated only for events that passed validation, and before the client
        // call, so it is updated even if the client then fails to queue.
        updateActivityTime()
        return eventsApiClient.queueEvent(finalEvent)
    }

    // Returns an error string, or null when the event may be sent. A CoreEvent with no
    // customPayload passes, and event types other than these two are not checked at all.
    private fun validateEvent(event: BaseEvent): String? {
        return when (event) {
            is CoreEvent -> event.customPayload?.let { validatePayload(it, "customPayload") }
            is StateUpdateEvent -> validatePayload(event.userStateAttributes, "userStateAttributes")
            else -> null
        }
    }

    // Every call draws a new id and reads the clock again, so two events built from separate calls
    // never share base parameters.
    internal fun createBaseEventParams(): BaseEventParams {
        return BaseEventParams(
            eventId = uniqueIdGenerator(),
            eventTime = timeProvider.currentTimeMillis(),
            appId = appId,
            userId = userId,
        )
    }

    // These three delegate straight to the attributes provider and keep no state in this class.
    internal suspend fun getEnvironmentAttributes(): EnvironmentAttributes = attributesProvider.get()
    internal suspend fun refreshSession() = attributesProvider.refreshSession()
    internal suspend fun updateActivityTime() = attributesProvider.updateActivityTime()
}
