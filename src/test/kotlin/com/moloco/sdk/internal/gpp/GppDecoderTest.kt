package com.moloco.sdk.internal.gpp

import com.moloco.sdk.internal.gpp.ConsentState.NOT_APPLICABLE as NA
import com.moloco.sdk.internal.gpp.ConsentState.NO_CONSENT
import com.moloco.sdk.internal.gpp.OptOutState.DID_NOT_OPT_OUT
import com.moloco.sdk.internal.gpp.OptOutState.NOT_APPLICABLE
import com.moloco.sdk.internal.gpp.OptOutState.OPTED_OUT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// Headers: DBABL = [7], DBACTY = [6, 7], DBABEY = [24], DBABUY = [25], DBACLIY = [7, 30].
// usnat cores: BAAoAAAAAA = v1 (60 bits), sale and sharing did not opt out;
// CAApAAAAABAA = v2 (70 bits), sale and sharing did not opt out, GPC opted out, consents NA, NO_CONSENT, NA.
// GPC sub-sections: Q = GPC off, Y = GPC on.
class GppDecoderTest {

    @Test
    fun decodesUsPrivacyAndUsnatSections() {
        // Sections come back in header order. The legacy us-privacy section (6) fills only the
        // first state.
        assertEquals(
            GppReading.Parsed(
                listOf(
                    GppSection(6, OPTED_OUT, null, null, null, null),
                    GppSection(7, DID_NOT_OPT_OUT, DID_NOT_OPT_OUT, NOT_APPLICABLE, listOf(NA, NA), false),
                ),
                emptyList(),
                emptyList(),
            ),
            GppDecoder.parse("DBACTY~1YYN~BAAoAAAAAA.Q", listOf(6, 7)),
        )
    }

    @Test
    fun decodesSectionsWithSubHeader() {
        // 24: sub-header [1] (GPC listed), sharing opted out, GPC did not; 25: no sub-sections, consent NO_CONSENT
        assertEquals(
            GppReading.Parsed(listOf(GppSection(24, OPTED_OUT, null, DID_NOT_OPT_OUT, null, true)), emptyList(), emptyList()),
            GppDecoder.parse("DBABEY~YBABY.AABg.Y", listOf(24)),
        )
        // Section 25 has no sub-sections, so its last field is null.
        assertEquals(
            GppSection(25, DID_NOT_OPT_OUT, null, NOT_APPLICABLE, listOf(NO_CONSENT), null),
            (GppDecoder.parse("DBABUY~ZBAA.AACE", listOf(25)) as GppReading.Parsed).sections.single(),
        )
    }

    @Test
    fun malformedHeadersAndSectionCounts() {
        // A blank string is Absent, not Malformed.
        assertEquals(GppReading.Absent, GppDecoder.parse(" ", listOf(7)))
        assertTrue(GppDecoder.parse("CBABL~BAAoAAAAAA", listOf(7)) is GppReading.Malformed) // header type 2
        assertEquals(GppReading.Unsupported, GppDecoder.parse("DCABL~BAAoAAAAAA", listOf(7))) // header version 2
        // A third section not listed in the header makes the string malformed.
        assertTrue(GppDecoder.parse("DBABL~BAAoAAAAAA~1YNN", listOf(7)) is GppReading.Malformed)
        assertTrue(GppDecoder.parse("DBABL~BAAoAAAAAA", listOf(6)) is GppReading.Malformed) // in force, not in string
        // '*' is outside the base64url alphabet.
        assertTrue(GppDecoder.parse("DBABL~BAA*AAAAAA", listOf(7)) is GppReading.Malformed)
        assertTrue(GppDecoder.parse("DBABEY~YBABY.AABg", listOf(24)) is GppReading.Malformed) // GPC listed, absent
    }

    @Test
    fun sectionIdsInForce() {
        val gpp = "DBABL~BAAoAAAAAA"
        // An empty id list is SidMissing, a 0 among the ids is NotReady, and -1 alone is
        // NoApplicableUs. -1 mixed with a real id is Malformed, and 2 is not a US section.
        assertEquals(GppReading.SidMissing, GppDecoder.parse(gpp, emptyList()))
        assertEquals(GppReading.NotReady, GppDecoder.parse(gpp, listOf(7, 0)))
        assertEquals(GppReading.NoApplicableUs, GppDecoder.parse(gpp, listOf(-1)))
        assertTrue(GppDecoder.parse(gpp, listOf(-1, 7)) is GppReading.Malformed)
        assertEquals(GppReading.NoApplicableUs, GppDecoder.parse(gpp, listOf(2)))
    }

    @Test
    fun usnatV1AndV2Lengths() {
        val v2 = GppSection(7, DID_NOT_OPT_OUT, DID_NOT_OPT_OUT, OPTED_OUT, listOf(NA, NO_CONSENT, NA), null)
        // 70 bits need 12 base64 characters (72 bits), while v1's 60 bits fit in 10.
        assertEquals(v2, (GppDecoder.parse("DBABL~CAApAAAAABAA", listOf(7)) as GppReading.Parsed).sections.single())
        // v1 with the byte-padded length (11 chars), and v1 at the v2 length (read with the v2 layout)
        assertEquals(listOf(NA, NA), (GppDecoder.parse("DBABL~BAAoAAAAAAA", listOf(7)) as GppReading.Parsed).sections[0].consents)
        // Twelve characters are read with the v2 layout whatever the version, so the fields differ
        // from the v1 reading.
        assertEquals(
            GppSection(7, OPTED_OUT, NOT_APPLICABLE, NOT_APPLICABLE, listOf(NA, NA, NA), null),
            (GppDecoder.parse("DBABL~BAAQAAAAAAAA", listOf(7)) as GppReading.Parsed).sections.single(),
        )
        // Lengths other than 10, 11 and 12 characters are malformed; here 11 and 13.
        assertTrue(GppDecoder.parse("DBABL~CAAgAAAAAAA", listOf(7)) is GppReading.Malformed) // v2 at the v1 length
        assertTrue(GppDecoder.parse("DBABL~BAAoAAAAAAAAA", listOf(7)) is GppReading.Malformed)
    }

    @Test
    fun unknownAndUnsupportedSections() {
        // usnat version 3 is unknown; 30 is neither US nor legacy
        assertEquals(GppReading.Parsed(emptyList(), listOf(7), emptyList()), GppDecoder.parse("DBABL~DAAAAAAAAAAA", listOf(7)))
        // Section 7 is in the string but not in force, so it is not decoded.
        assertEquals(
            GppReading.Parsed(emptyList(), emptyList(), listOf(30)),
            GppDecoder.parse("DBACLIY~BAAoAAAAAA~AAAA", listOf(30)),
        )
        // Section 30 stays unsupported even next to a decodable section in force.
        assertEquals(listOf(30), (GppDecoder.parse("DBACLIY~BAAoAAAAAA~AAAA", listOf(7, 30)) as GppReading.Parsed).unsupportedSectionIds)
    }
}
