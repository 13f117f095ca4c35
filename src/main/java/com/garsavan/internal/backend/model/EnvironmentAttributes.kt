package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/** The app, device and session state attached to each event when it is queued. */
@Serializable
data class EnvironmentAttributes(
    val appVersion: String,
    val sdkVersion: String,
    val unitySdkVersion: String?,
    val platform: String,
    val osVersion: String,
    val osBuild: String,
    val model: String,
    val manufacturer: String,
    val deviceType: String,
    /** Total device memory in megabytes. */
    val totalMemory: Long,
    val locale: String,
    val timezone: String,
    val country: String?,
    val gaid: String?,
    val installReferrer: String?,
    val sessionCount: Long,
    /** Length of the previous session in milliseconds. */
    val lastSessionLength: Long,
)
