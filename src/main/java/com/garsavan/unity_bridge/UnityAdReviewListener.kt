package com.garsavan.unity_bridge

import com.garsavan.ads.GarsavanAd

/**
 * Unity's listener (an AndroidJavaProxy) for MAX ad-review creative ids.
 */
interface UnityAdReviewListener {
    /**
     * Called with the ad that the creative id belongs to. The id itself may be null.
     */
    fun onCreativeIdGenerated(creativeId: String?, ad: GarsavanAd)
}
