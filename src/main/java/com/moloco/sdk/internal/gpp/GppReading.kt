package com.moloco.sdk.internal.gpp

/**
 * What [GppDecoder] read from a GPP string and its in-force section IDs.
 */
internal sealed class GppReading {
    /** No GPP string. */
    data object Absent : GppReading()

    /** No US section is in force. */
    data object NoApplicableUs : GppReading()

    /** The in-force section ID list is empty. */
    data object SidMissing : GppReading()

    /** The in-force section IDs hold 0: the CMP has not decided yet. */
    data object NotReady : GppReading()

    /** The GPP header is a version this decoder does not read. */
    data object Unsupported : GppReading()

    data class Malformed(val message: String) : GppReading()

    /**
     * Decoded sections; in-force US sections whose version could not be decoded; in-force sections
     * that are neither US nor legacy.
     */
    data class Parsed(
        val sections: List<GppSection>,
        val unknownSectionIds: List<Int>,
        val unsupportedSectionIds: List<Int>,
    ) : GppReading()
}
