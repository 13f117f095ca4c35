package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.toGarsavanAd

/**
 * Result of a fullscreen load as the loaders report it.
 */
internal sealed interface LoadEvent {
    /**
     * Holds a copy, so the app's ad stays fixed when the instance loads again.
     */
    data class Success(val garsavanAd: GarsavanAd) : LoadEvent
    data class NoFill(val garsavanAdError: GarsavanAdError) : LoadEvent
}

/** A copy of the loaded instance's values; the instance itself changes with its next load. */
internal fun FullscreenAd.toGarsavanAd(): GarsavanAd = (this as GarsavanAdInternal).toGarsavanAd()
