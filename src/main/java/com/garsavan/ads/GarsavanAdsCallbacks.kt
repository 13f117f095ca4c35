package com.garsavan.ads

/** Result of a fullscreen load. */
interface GarsavanAdsLoadCallback {
    fun onAdLoadSuccess(ad: GarsavanAd)
    fun onAdLoadFailed(error: GarsavanAdError)
}

/** Events of one fullscreen show; [onAdRevenuePaid] follows [CallbackDelivery]. */
interface GarsavanAdsShowCallback {
    fun onAdShowSuccess(ad: GarsavanAd)
    fun onAdClicked(ad: GarsavanAd)
    fun onAdRevenuePaid(ad: GarsavanAd)
    fun onAdRewarded(ad: GarsavanAd)
    fun onAdHidden(ad: GarsavanAd)
    fun onAdShowFailed(ad: GarsavanAd, error: GarsavanAdError)
}

/** A cached ad expired and the mediation SDK replaced it with [newAd]. */
interface GarsavanAdsExpirationCallback {
    fun onExpiredAdReloaded(expiredAd: GarsavanAd, newAd: GarsavanAd)
}

/** End of a CMP flow: [errorMessage] is null on success. */
interface GarsavanAdsShowCmpCallback {
    fun onComplete(errorMessage: String?)
}

/** Events of a banner or MREC view, on the main thread. */
interface GarsavanAdsAdViewCallback {
    /**
     * MAX calls this again for each load it starts on auto-refresh, not only after load().
     */
    fun onAdLoaded(ad: GarsavanAd)
    fun onAdLoadFailed(error: GarsavanAdError)
    fun onAdClicked(ad: GarsavanAd)
    fun onAdRevenuePaid(ad: GarsavanAd)
    fun onAdExpanded(ad: GarsavanAd)
    fun onAdCollapsed(ad: GarsavanAd)
}
