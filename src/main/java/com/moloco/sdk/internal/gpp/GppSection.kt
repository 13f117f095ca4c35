package com.moloco.sdk.internal.gpp

/**
 * One decoded US section: its opt-outs, its consent entries and whether its GPC sub-section is set
 * (null where the section has none).
 */
internal data class GppSection(
    val sectionId: Int,
    val optOut: OptOutState,
    val subsectionOptOut: OptOutState?,
    val gpcOptOut: OptOutState?,
    val consents: List<ConsentState>?,
    val gpcEnabled: Boolean?,
)
