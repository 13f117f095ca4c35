package com.moloco.sdk.internal.error.crash

/**
 * Constants and filters shared across crash-reporting capture sources.
 */
internal object CrashStackFilter {
    private const val PACKAGE_NAME = "com.moloco.sdk.internal.error.crash"

    // Frame packages that are attributed to the SDK.
    private val SDK_PACKAGE_PREFIXES = listOf(
        "com.moloco.sdk.",
        "com.google.ads.mediation.moloco",
        "com.ironsource.adapters.moloco",
        "com.applovin.mediation.adapters.Moloco",
    )

    /**
     * Matches this package and any subpackage, such as the anr capture classes.
     */
    fun isCrashReportingClass(className: String): Boolean {
        return className.startsWith(PACKAGE_NAME)
    }

    /**
     * Prefix match only; the adapter entries lack a trailing dot, so any class name extending
     * those prefixes also counts.
     */
    fun isSdkClass(className: String): Boolean {
        return SDK_PACKAGE_PREFIXES.any(className::startsWith)
    }
}
