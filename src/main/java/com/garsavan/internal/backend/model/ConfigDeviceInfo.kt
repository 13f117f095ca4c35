package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/** The device part of config requests. */
@Serializable
internal data class ConfigDeviceInfo(
    val timezone: String,
    val language: String,
    val version: String,
    val unityVersion: String?,
    val countryCode: String,
    val os: String,
)
