package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Display rules per fullscreen format; a missing format's ads are not shown.
 */
@Serializable
internal data class AdFormats(
    val rewarded: AdFormatConfig? = null,
    val interstitial: AdFormatConfig? = null,
)
