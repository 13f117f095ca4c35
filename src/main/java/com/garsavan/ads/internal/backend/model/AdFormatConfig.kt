/*
 * Holds one ad format's serializable settings, an on/off flag, a first-show delay and a list of
 * limits, and renders them as indented text.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class AdFormatConfig(
    val enabled: Boolean = true,
    val firstShowDelay: Int = 0,
    val limits: List<AdLimit> = emptyList()
) {
    /**
     * trimMargin strips each line up to its "|", keeping the spaces after it, and each limit
     * prints through its own toString.
     */
    override fun toString(): String = """
        |      {
        |        enabled: $enabled,
        |        firstShowDelay: $firstShowDelay,
        |        limits: [${limits.joinToString(", ") { it.toString() }}]
        |      }
        """.trimMargin()
}
