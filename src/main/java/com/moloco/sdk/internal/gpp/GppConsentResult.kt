package com.moloco.sdk.internal.gpp

/**
 * The evaluator's verdict. [optedOut] is true when the user opted out (of sale, sharing or by
 * GPC), false when they did not, null when unknown; [restricted] is true when processing must be
 * restricted; [reason] labels the path taken.
 */
internal data class GppConsentResult(
    val optedOut: Boolean?,
    val restricted: Boolean,
    val reason: String,
)
