/*
 * Reduces a decoded GPP reading to one consent result. States with no applicable US section defer
 * to the US Privacy string, and failure states give an unknown opt-out with restriction on. Parsed
 * sections are merged so that a single opt-out signal wins over any number of non-opt-outs.
 */
package com.moloco.sdk.internal.gpp

/**
 * Turns a [GppReading] into a [GppConsentResult]: the opt-out decision, the restriction flag
 * and a reason label.
 */
internal object GppConsentEvaluator {

    /**
     * Absent GPP or no applicable US section: the decision falls back to the US Privacy string.
     */
    fun evaluate(reading: GppReading, usPrivacy: String?): GppConsentResult {
        when (reading) {
            GppReading.Absent -> return fromUsPrivacyString(usPrivacy, "absent")
            GppReading.NoApplicableUs -> return fromUsPrivacyString(
                usPrivacy,
                "no_applicable_us",
            )
            GppReading.SidMissing -> return GppConsentResult(null, true, "sid_missing")
            GppReading.NotReady -> return GppConsentResult(null, true, "not_ready")
            GppReading.Unsupported -> return GppConsentResult(null, true, "unsupported")
            is GppReading.Malformed -> return GppConsentResult(null, true, "malformed")
            is GppReading.Parsed -> Unit
        }
        // Gathers the main and sub-section opt-out states of every section, dropping nulls.
        val raw = mutableListOf<OptOutState>()
        for (section in reading.sections) {
            raw += listOfNotNull(section.optOut, section.subsectionOptOut)
        }
        val hasOpt = raw.contains(OptOutState.OPTED_OUT) || reading.sections.any { it.gpcEnabled == true }
        // One OPTED_OUT or GPC flag anywhere gives true. Otherwise any DID_NOT_OPT_OUT gives
        // false. Otherwise the result is null, including when there are no sections.
        val optedOut: Boolean? = when {
            hasOpt -> true
            raw.contains(OptOutState.DID_NOT_OPT_OUT) -> false
            else -> null
        }
        if (reading.unknownSectionIds.isNotEmpty()) {
            // Only a positive opt-out is reported when some sections could not be decoded.
            return GppConsentResult(if (hasOpt) true else null, true, "unknown_section")
        }
        if (reading.unsupportedSectionIds.isNotEmpty()) {
            return GppConsentResult(if (hasOpt) true else null, true, "unsupported")
        }
        // Restriction is wider than opt-out. For example, a section with DID_NOT_OPT_OUT and one
        // NO_CONSENT item gives optedOut false but restricted true.
        val restricted = hasOpt ||
            reading.sections.any { s ->
                s.gpcOptOut == OptOutState.OPTED_OUT ||
                    s.consents?.any { it == ConsentState.NO_CONSENT } == true
            }
        return GppConsentResult(
            optedOut,
            restricted,
            "valid",
        )
    }

    internal fun fromUsPrivacyString(usPrivacy: String?, reason: String): GppConsentResult {
        // Only version 1 strings of exactly four chars are read. For example, "1-Y-" has 'Y' at
        // index 2, giving opted out and restricted, while any other shape gives null and
        // unrestricted.
        val optedOut = if (usPrivacy != null &&
            usPrivacy.length == 4 &&
            usPrivacy[0] == '1'
        ) {
            when (usPrivacy[2]) {
                'Y' -> true
                'N' -> false
                else -> null
            }
        } else {
            null
        }
        return GppConsentResult(
            optedOut = optedOut,
            restricted = optedOut == true,
            reason = reason,
        )
    }
}
