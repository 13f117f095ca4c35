package com.garsavan.ads

/**
 * The mediation SDK that serves the ads and its key (the MAX SDK key or the LevelPlay app key).
 */
data class GarsavanMediationInfo(
    val mediationType: GarsavanMediationType,
    val key: String,
    val extraInformation: Map<String, String> = emptyMap(),
) {
    /** Entry names are the names Unity sends; [mediatorName] is the `mediator` of the events. */
    enum class GarsavanMediationType(val mediatorName: String) {
        /**
         * Entry names must match Unity's strings. To change the value events carry, change
         * mediatorName, not the entry name.
         */
        MAX("MAX"),
        LevelPlay("LevelPlay"),
    }
}
