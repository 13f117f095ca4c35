/*
 * Turns a GPP string and the caller's in-force section IDs into a GppReading. parse decodes the
 * base64 header's ID list, checks it against the '~'-separated fields, and then sorts the in-force
 * IDs into decodable, unsupported and ignored. Only decodable IDs are located in the header and
 * passed to a per-format decoder chosen by ID. A private BitReader expands each base64 field into
 * bits and reads fixed-width and Fibonacci-coded integers. Structural errors raise
 * GppParseException, which parse catches once and turns into Malformed; a section version not
 * handled here decodes to null and is listed as unknown.
 */
package com.moloco.sdk.internal.gpp

/**
 * Reads a [GppReading] from a GPP string and its in-force section IDs.
 * Decodes the US Privacy, usnat and US state section formats; sections that cannot be decoded
 * are reported so the consent evaluator can flag them.
 */
internal object GppDecoder {
    /**
     * Upper bound on decoded IDs; readSectionIds fails once the running ID passes it, which bounds
     * range expansion.
     */
    private const val MAX_SECTION_ID = 1000
    private const val US_PRIVACY_ID = 6
    private const val USNAT_ID = 7
    private const val USNAT_SUBSECTION_ID = 24
    /**
     * Overlaps RANGE_USNAT; decodeSectionByType tests this range first, so IDs 24 through 27 go to
     * decodeSection.
     */
    private val RANGE_V2 = 24..27
    private val RANGE_USNAT = 7..27
    /**
     * In-force IDs here are neither decoded nor reported as unsupported; parse drops them.
     */
    private val RANGE_LEGACY = 1..5

    fun parse(gpp: String?, sectionIdsInForce: List<Int>): GppReading {
        if (gpp.isNullOrBlank()) return GppReading.Absent
        return try {
            val fields = gpp.trim().split("~")
            // The header is read before the in-force list is checked, so a bad header gives
            // Malformed or Unsupported even when no IDs are in force.
            val headerIds = parseHeaderSections(fields[0]) ?: return GppReading.Unsupported
            // Header IDs [7, 8] require exactly three fields: the header plus one per section.
            if (headerIds.size != fields.size - 1) throw GppParseException("header and section count differ")
            if (sectionIdsInForce.isEmpty()) return GppReading.SidMissing
            // 0 and -1 are handled before any ID is classified; -1 is accepted only on its own.
            if (0 in sectionIdsInForce) return GppReading.NotReady
            if (-1 in sectionIdsInForce) {
                if (sectionIdsInForce.any { it != -1 }) {
                    return GppReading.Malformed("section IDs in force list -1 with other sections")
                }
                return GppReading.NoApplicableUs
            }
            // For example, in-force [2, 8, 8, 30] gives usIds [2, 8, 30], decodable [8] and
            // unsupported [30], and 2 is dropped.
            val usIds = sectionIdsInForce.filter { it > 0 }.distinct()
            val decodable = usIds.filter { it == US_PRIVACY_ID || it in RANGE_USNAT }
            val unsupported = usIds.filter {
                it != US_PRIVACY_ID &&
                    it !in RANGE_USNAT &&
                    it !in RANGE_LEGACY
            }
            if (decodable.isEmpty() && unsupported.isEmpty()) return GppReading.NoApplicableUs
            // A Parsed reading with no sections but unsupported IDs, which GppConsentEvaluator
            // reports with reason unsupported.
            if (decodable.isEmpty()) {
                return GppReading.Parsed(
                    sections = emptyList(),
                    unknownSectionIds = emptyList(),
                    unsupportedSectionIds = unsupported,
                )
            }
            buildResult(fields, headerIds, decodable, unsupported)
        } catch (e: GppParseException) {
            GppReading.Malformed(e.message ?: "")
        }
    }

    private fun buildResult(
        fields: List<String>,
        headerIds: List<Int>,
        decodable: List<Int>,
        unsupported: List<Int>,
    ): GppReading {
        val decoded = mutableListOf<GppSection>()
        val unknown = mutableListOf<Int>()
        for (id in decodable) {
            // fields[0] is the header, so section n lives at fields[n + 1]
            val index = headerIds.indexOf(id).also { if (it < 0) throw GppParseException("section $id is in force but not in the string") } + 1
            val section = decodeSectionByType(id, fields[index])
            // Null means a version not handled here, so the ID is kept as unknown instead of
            // failing the reading.
            if (section == null) unknown += id else decoded += section
        }
        return GppReading.Parsed(decoded, unknown, unsupported)
    }

    private fun parseHeaderSections(header: String): List<Int>? {
        val reader = BitReader(header)
        // header type 3, version 1
        if (reader.readBits(6) != 3) throw GppParseException("not a GPP header")
        // Another version returns null, which parse turns into Unsupported, while a wrong type
        // throws and becomes Malformed.
        if (reader.readBits(6) != 1) return null
        return reader.readSectionIds()
    }

    private fun decodeSectionByType(id: Int, section: String): GppSection? = when {
        id == US_PRIVACY_ID -> decodeUsPrivacy(section)
        id in RANGE_V2 -> decodeSection(id, section)
        else -> decodeUsNat(id, section)
    }

    private fun decodeSection(id: Int, section: String): GppSection? {
        // Its parts are joined by "."; the top-level "~" split already cut this section out.
        val fields = section.split(".")
        val reader = BitReader(fields[0])
        // The field's own header must repeat this ID; a version other than 1 returns null, making
        // the ID unknown. Its ID list says which optional sub-sections follow the core.
        if (reader.readBits(6) != id) throw GppParseException("section $id has a different section ID inside")
        if (reader.readBits(6) != 1) return null
        val headerIds = reader.readSectionIds()
        val core = fields.getOrNull(1) ?: throw GppParseException("section $id has no core segment")
        val coreReader = BitReader(core)
        val usnat = id == USNAT_SUBSECTION_ID
        // Section 24 cores are 22 bits with no consent item; the others are 24 bits with one item
        // at bit 20. Both lengths fit exactly four chars.
        coreReader.requireLength(if (usnat) 22 else 24, id)
        val sharing = coreReader.readOptOut(16, id)
        val gpc = coreReader.readOptOut(18, id)
        val saleEntry = if (usnat) null else coreReader.readConsent(20, id)
        val saleGpc = if (usnat) {
            // Inner ID 1 marks a GPC sub-section. Its field sits two places after its header
            // position, past the header and core, so position 0 reads fields[2]. Without ID 1,
            // gpcEnabled stays null.
            headerIds.indexOf(1).takeIf { it >= 0 }?.let { index ->
                isGpcEnabled(fields.getOrNull(index + 2) ?: throw GppParseException("section $id lists GPC but has none"), id)
            }
        } else {
            null
        }
        return GppSection(
            sectionId = id,
            optOut = sharing,
            subsectionOptOut = null,
            gpcOptOut = gpc,
            consents = if (usnat) null else listOf(saleEntry!!),
            gpcEnabled = saleGpc,
        )
    }

    private fun decodeUsNat(id: Int, section: String): GppSection? {
        val fields = section.split(".")
        val reader = BitReader(fields[0])
        // The first 6 bits are the version; the layout offsets that follow count from bit 0 of
        // this field.
        val version = reader.readBits(6)
        val layout = if (id == USNAT_ID) {
            if (version !in 1..2) return null
            (if (version == 2) listOf(USNAT_V2_LAYOUT) else listOf(USNAT_V1_LAYOUT, USNAT_V2_LAYOUT))
                .firstOrNull { reader.isLengthCompatible(it.bitLength) }
                ?: throw GppParseException("section 7 is not a usnat v1 or v2 length")
        } else {
            if (version != 1) return null
            // IDs reaching here are 8 through 23, since the other US IDs are routed elsewhere, and
            // LAYOUTS has an entry for each.
            LAYOUTS.getValue(id).also { reader.requireLength(it.bitLength, id) }
        }
        return GppSection(
            sectionId = id,
            optOut = reader.readOptOut(layout.optOutOffset, id),
            subsectionOptOut = layout.subsectionOffset?.let { reader.readOptOut(it, id) },
            gpcOptOut = layout.gpcOffset?.let { reader.readOptOut(it, id) },
            consents = layout.itemOffset?.let { offset -> List(layout.itemCount) { reader.readConsent(offset + it * 2, id) } },
            gpcEnabled = if (layout.gpcPresent) fields.getOrNull(1)?.let { isGpcEnabled(it, id) } else null,
        )
    }

    private fun isGpcEnabled(subsection: String, id: Int): Boolean {
        val reader = BitReader(subsection)
        // The sub-section needs at least one char: 2 bits of type, which must be 1, then the flag
        // bit.
        reader.requireLength(3, id)
        if (reader.readBits(2) != 1) throw GppParseException("section $id has an unknown sub-section")
        return reader.readBits(1) == 1
    }

    /**
     * US Privacy string: four chars, version `1` first;
     * char 2 is `-` not applicable, `N` no opt-out, `Y` opt-out. Other versions are not decodable here.
     */
    private fun decodeUsPrivacy(section: String): GppSection? {
        // A wrong length is malformed, but another version only makes the section unknown.
        if (section.length != 4) throw GppParseException("section 6 is not a US Privacy string")
        if (section[0] != '1') return null
        val optOut = when (section[2]) {
            '-' -> OptOutState.NOT_APPLICABLE
            'N' -> OptOutState.DID_NOT_OPT_OUT
            'Y' -> OptOutState.OPTED_OUT
            else -> throw GppParseException("section 6 has an invalid sale opt-out")
        }
        return GppSection(
            sectionId = US_PRIVACY_ID,
            optOut = optOut,
            subsectionOptOut = null,
            gpcOptOut = null,
            consents = null,
            gpcEnabled = null,
        )
    }

    private class BitReader(encoded: String) {
        /**
         * Each char becomes 6 bits, so bits.size / 6 is the char count.
         */
        private val bits = BooleanArray(encoded.length * 6)
        private var position = 0

        init {
            // URL-safe and standard base64 alphabets, six bits per char
            for ((charIndex, char) in encoded.withIndex()) {
                val code = when (char) {
                    in 'A'..'Z' -> char - 'A'
                    in 'a'..'z' -> char - 'a' + 26
                    in '0'..'9' -> char - '0' + 52
                    '-', '+' -> 62
                    '_', '/' -> 63
                    else -> fail("invalid character")
                }
                // Bits are stored most significant first, so 'B' (code 1) becomes 000001.
                for (bit in 0 until 6) bits[charIndex * 6 + bit] = (code shr (5 - bit)) and 1 == 1
            }
        }

        fun isLengthCompatible(bitLength: Int): Boolean {
            // A layout may use the fewest chars or be padded to whole bytes first. For example, 60
            // bits allow 10 chars, or 11 when padded to 64 bits. Bits past bitLength must all be
            // zero.
            val minimumChars = (bitLength + 5) / 6
            val byteSizedChars = ((bitLength + 7) / 8 * 8 + 5) / 6
            if (bits.size / 6 !in setOf(minimumChars, byteSizedChars)) return false
            return (bitLength until bits.size).all { !bits[it] }
        }

        fun readBits(count: Int): Int {
            if (position + count > bits.size) fail("too short")
            var value = 0
            // Builds the value most significant bit first, so bits 1, 0, 1 give 5; reading past
            // the end fails rather than padding.
            repeat(count) { value = (value shl 1) or if (bits[position++]) 1 else 0 }
            return value
        }

        fun requireLength(expectedBits: Int, id: Int) {
            if (!isLengthCompatible(expectedBits)) throw GppParseException("section $id is not the length its layout defines")
        }

        /**
         * Positions are absolute, so field reads do not depend on call order.
         */
        fun seek(position: Int): Int {
            this.position = position
            return readBits(2)
        }

        fun readOptOut(position: Int, id: Int): OptOutState = when (seek(position)) {
            0 -> OptOutState.NOT_APPLICABLE
            1 -> OptOutState.OPTED_OUT
            2 -> OptOutState.DID_NOT_OPT_OUT
            else -> throw GppParseException("section $id has an invalid opt-out value")
        }

        fun readConsent(position: Int, id: Int): ConsentState = when (seek(position)) {
            0 -> ConsentState.NOT_APPLICABLE
            1 -> ConsentState.NO_CONSENT
            2 -> ConsentState.CONSENT
            else -> throw GppParseException("section $id has an invalid consent value")
        }

        fun readSectionIds(): List<Int> {
            val result = mutableListOf<Int>()
            // A 12-bit entry count. Each entry is a single ID or a range, stored as
            // Fibonacci-coded offsets from the last ID, so the list comes out ascending.
            val count = readBits(12)
            var current = 0
            repeat(count) {
                if (readBits(1) == 0) {
                    current += readFibonacci()
                    result += current
                } else {
                    // For example, current 7 followed by offsets 1 and 2 adds 8, 9 and 10. The
                    // range is bounded before it is expanded.
                    val start = current + readFibonacci()
                    current = start + readFibonacci()
                    if (current > MAX_SECTION_ID) fail("section range too large")
                    for (id in start..current) result += id
                }
                if (current > MAX_SECTION_ID) fail("section ID too large")
            }
            return result
        }

        /**
         * Bit i adds weight 1, 2, 3, 5, 8 and so on, and two consecutive 1s end the value without
         * counting the last one: 0011 gives 3 and 11 gives 1. More than 24 bits without that end
         * fails.
         */
        private fun readFibonacci(): Int {
            var previous = false
            var little = 1
            var big = 2
            var value = 0
            repeat(24) {
                val bit = readBits(1) == 1
                if (bit && previous) return value
                if (bit) value += little
                val next = little + big
                little = big
                big = next
                previous = bit
            }
            fail("Fibonacci integer too long")
        }
    }

    /**
     * Offsets are absolute 2-bit positions in the section field, and null means the field is
     * absent. itemCount consent items start at itemOffset, and gpcPresent says whether a GPC
     * sub-section may follow.
     */
    private class SectionLayout(
        val bitLength: Int,
        val optOutOffset: Int,
        val subsectionOffset: Int?,
        val gpcOffset: Int?,
        val itemOffset: Int?,
        val itemCount: Int,
        val gpcPresent: Boolean,
    )

    private val USNAT_V1_LAYOUT = SectionLayout(
        bitLength = 60,
        optOutOffset = 18,
        subsectionOffset = 20,
        gpcOffset = 22,
        itemOffset = 48,
        itemCount = 2,
        gpcPresent = true,
    )

    private val USNAT_V2_LAYOUT = SectionLayout(
        bitLength = 70,
        optOutOffset = 18,
        subsectionOffset = 20,
        gpcOffset = 22,
        itemOffset = 56,
        itemCount = 3,
        gpcPresent = true,
    )

    /**
     * Positional arguments are, in order: bitLength, opt-out, sub-section opt-out, GPC opt-out,
     * item offset and item count.
     */
    private val LAYOUTS = mapOf(
        8 to SectionLayout(46, 12, 14, null, 34, 2, gpcPresent = true),
        9 to SectionLayout(40, 12, null, 14, 32, 1, gpcPresent = false),
        10 to SectionLayout(38, 12, null, 14, 30, 1, gpcPresent = true),
        11 to SectionLayout(42, 14, null, 16, 34, 1, gpcPresent = false),
        12 to SectionLayout(44, 12, null, 14, 32, 3, gpcPresent = true),
        13 to SectionLayout(46, 12, null, 14, 32, 3, gpcPresent = false),
        14 to SectionLayout(46, 12, null, 14, 32, 3, gpcPresent = true),
        15 to SectionLayout(52, 12, null, 14, 38, 3, gpcPresent = true),
        16 to SectionLayout(42, 12, null, 14, 32, 1, gpcPresent = true),
        17 to SectionLayout(52, 12, null, 14, 34, 5, gpcPresent = true),
        18 to SectionLayout(42, 14, null, 16, 34, 1, gpcPresent = true),
        19 to SectionLayout(42, 12, null, 14, 32, 1, gpcPresent = true),
        20 to SectionLayout(46, 12, null, 14, 32, 3, gpcPresent = true),
        21 to SectionLayout(54, 12, null, 14, 36, 5, gpcPresent = true),
        22 to SectionLayout(42, 12, null, 14, 32, 1, gpcPresent = true),
        23 to SectionLayout(42, 12, null, 14, 32, 1, gpcPresent = true),
    )

    /**
     * All failures, including BitReader's, become GppParseException, which only parse catches.
     */
    private fun fail(message: String): Nothing = throw GppParseException(message)

    private class GppParseException(message: String) : Exception(message)
}
