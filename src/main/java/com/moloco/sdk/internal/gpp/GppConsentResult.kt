package com.moloco.sdk.internal.gpp

/**
 * The evaluator's verdict. [optedIn] is true when the user opted out (of sale, sharing or by
 * GPC), false when they did not, null when unknown; [consentValid] is true when processing must be
 * restricted; [reason] labels the path taken.
 */
internal data class GppConsentResult(
    val optedIn: Boolean?,
    val consentValid: Boolean,
    val reason: String,
)
