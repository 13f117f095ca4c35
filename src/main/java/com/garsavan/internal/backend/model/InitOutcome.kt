package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/** How the config init resolved: a fresh backend answer, the cache, or forced holdout (neither). */
@Serializable
internal enum class InitOutcome {
    /**
     * Constant names are encoded as they stand, so renaming one changes the wire value.
     */
    FRESH,
    CACHE,
    FORCE_HOLDOUT,
}
