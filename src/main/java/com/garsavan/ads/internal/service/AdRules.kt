package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType

/**
 * Display limits of fullscreen ads: [canShowAd] checks them, [logAdShown] records a show.
 */
internal interface AdRules {
    fun logAdShown(adFormat: GarsavanAdFormatType, isHoldout: Boolean)
    /**
     * A show recorded through logAdShown counts toward the limits checked here.
     */
    fun canShowAd(adFormat: GarsavanAdFormatType, isHoldout: Boolean): Boolean
}
