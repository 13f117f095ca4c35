/*
 * Groups optional ad settings by ad format so they can be decoded with kotlinx.serialization.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Every format defaults to null, so a payload that leaves out a format still decodes.
 */
@Serializable
data class StrategySettings(
    val interstitial: AdFormatSettings? = null,
    val rewarded: AdFormatSettings? = null,
    val banner: AdFormatSettings? = null,
    val mrec: AdFormatSettings? = null,
    val appOpen: AdFormatSettings? = null
)
