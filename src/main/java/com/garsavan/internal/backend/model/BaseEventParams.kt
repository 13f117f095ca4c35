package com.garsavan.internal.backend.model

/** The fields every new event starts from: a fresh id and time, and the app and user. */
internal data class BaseEventParams(
    val eventId: String,
    val eventTime: Long,
    val appId: String,
    val userId: String,
)
