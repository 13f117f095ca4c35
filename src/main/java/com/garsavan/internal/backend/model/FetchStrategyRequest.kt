/*
 * Body of a strategy fetch: user id, request id and device info.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class FetchStrategyRequest(
    val userId: String,
    val requestId: String,
    val device: ConfigDeviceInfo,
)
