/*
 * Checks GppConsentEvaluator.evaluate on readings decoded by GppDecoder.parse or built by hand as
 * GppReading cases and Parsed sections. Each assertion compares the whole three-part result, whose
 * last part names the reading's kind. A US privacy string is passed only where the reading holds
 * no sections; otherwise it is null.
 */
package com.moloco.sdk.internal.gpp

import com.moloco.sdk.internal.gpp.ConsentState.NOT_APPLICABLE as NA
import com.moloco.sdk.internal.gpp.ConsentState.NO_CONSENT
import com.moloco.sdk.internal.gpp.OptOutState.DID_NOT_OPT_OUT
import com.moloco.sdk.internal.gpp.OptOutState.NOT_APPLICABLE
import com.moloco.sdk.internal.gpp.OptOutState.OPTED_OUT
import org.junit.Assert.assertEquals
import org.junit.Test

class GppConsentEvaluatorTest {

    @Test
    fun evaluatesDecodedString() {
        // usnat v1: sale and sharing did not opt out, GPC off; then sale opted out
        assertEquals(GppConsentResult(false, false, "valid"), evaluate("DBABL~BAAoAAAAAA.Q", listOf(7)))
        assertEquals(GppConsentResult(true, true, "valid"), evaluate("DBABL~BAAYAAAAAA.Q", listOf(7)))
        assertEquals(GppConsentResult(true, true, "valid"), evaluate("DBABL~BAAoAAAAAA.Y", listOf(7))) // GPC on
        // A third section exceeds the header's single id, so the string reads as malformed: the
        // first value is null while the second stays true.
        assertEquals(GppConsentResult(null, true, "malformed"), evaluate("DBABL~BAAoAAAAAA~1YYN", listOf(7)))
    }

    @Test
    fun usPrivacyFallback() {
        assertEquals(GppConsentResult(true, true, "absent"), GppConsentEvaluator.evaluate(GppReading.Absent, "1YYN"))
        // With no applicable US section, the "1YNN" string yields false, false.
        assertEquals(GppConsentResult(false, false, "no_applicable_us"), GppConsentEvaluator.evaluate(GppReading.NoApplicableUs, "1YNN"))
        // A null, wrong-character, wrong-version or short string gives a null first value and
        // false.
        for (usPrivacy in listOf(null, "1Y-N", "2YYN", "1YY")) {
            assertEquals(GppConsentResult(null, false, "absent"), GppConsentEvaluator.evaluate(GppReading.Absent, usPrivacy))
        }
        // The same "1YNN" gives null and true once the section id list is missing.
        assertEquals(GppConsentResult(null, true, "sid_missing"), GppConsentEvaluator.evaluate(GppReading.SidMissing, "1YNN"))
    }

    @Test
    fun restrictionWithoutOptOut() {
        // GPC opt-out field or a NO_CONSENT entry restricts although nothing opted out
        val gpcOptOut = GppSection(7, DID_NOT_OPT_OUT, null, OPTED_OUT, null, null)
        // Nothing opted out here, so only the NO_CONSENT entry restricts and the first value stays
        // null.
        val noConsent = GppSection(8, NOT_APPLICABLE, null, null, listOf(NA, NO_CONSENT), null)
        assertEquals(GppConsentResult(false, true, "valid"), GppConsentEvaluator.evaluate(parsed(gpcOptOut), null))
        assertEquals(GppConsentResult(null, true, "valid"), GppConsentEvaluator.evaluate(parsed(noConsent), null))
    }

    @Test
    fun unknownAndUnsupportedSections() {
        val optedOut = GppSection(6, OPTED_OUT, null, null, null, null)
        val notOptedOut = GppSection(6, DID_NOT_OPT_OUT, null, null, null, null)
        // An unknown id does not hide a known section's opt-out.
        assertEquals(GppConsentResult(true, true, "unknown_section"), GppConsentEvaluator.evaluate(parsed(optedOut, unknown = listOf(7)), null))
        assertEquals(GppConsentResult(null, true, "unknown_section"), GppConsentEvaluator.evaluate(parsed(notOptedOut, unknown = listOf(7)), null))
        // Unsupported ids give null and true, whether listed in a parsed reading or given as the
        // Unsupported reading.
        assertEquals(GppConsentResult(null, true, "unsupported"), GppConsentEvaluator.evaluate(parsed(notOptedOut, unsupported = listOf(30)), null))
        assertEquals(GppConsentResult(null, true, "unsupported"), GppConsentEvaluator.evaluate(GppReading.Unsupported, "1YNN"))
    }

    /**
     * Decodes, then evaluates with no US privacy string.
     */
    private fun evaluate(gpp: String, sids: List<Int>) = GppConsentEvaluator.evaluate(GppDecoder.parse(gpp, sids), null)

    /**
     * Wraps one section, with empty unknown and unsupported id lists by default.
     */
    private fun parsed(section: GppSection, unknown: List<Int> = emptyList(), unsupported: List<Int> = emptyList()) =
        GppReading.Parsed(listOf(section), unknown, unsupported)
}
