package com.garsavan.internal.initialization

/** Keys recognised in [com.garsavan.GarsavanInitConfig.parameters]. */
internal enum class GarsavanInitParameterKey(val key: String) {
    /** Replaces the base URL of the config and event endpoints; see [CustomDomain]. */
    CUSTOM_DOMAIN("customDomain"),
}
