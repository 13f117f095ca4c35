/*
 * Request body of the config init call: the user id and the device info.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigInitRequest(
    val userId: String,
    val device: ConfigDeviceInfo,
)
