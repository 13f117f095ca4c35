/*
 * Defines the fullscreen ad contract: a suspending load, a show call whose progress arrives as a
 * flow of show events, bid-floor and consent state, and an invalidation counter that waiters
 * compare against a recorded baseline to learn when a loaded instance has been invalidated.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.ConsentSnapshot
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface FullscreenAd : GarsavanAdInternal {
    val isFallback: Boolean
    val loadError: GarsavanAdError?
    val loadErrorMsg: String?
    val showErrorMsg: String?
    // Bid-floor override; null when none is set.
    override val overrideBidFloor: Double?

    var bidFloor: Double

    // `null` = never stamped.
    var consentSnapshot: ConsentSnapshot?

    /**
     * Incremented each time a loaded ad instance is invalidated.
     */
    val invalidationCount: StateFlow<Int>

    suspend fun loadAd(adLoadId: String?, requestId: String): Boolean
    fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent>
    /**
     * Takes the floor and its optional override together, so both are updated in one call.
     */
    fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?)
    fun destroy()
    val isReady: Boolean
    fun setLocalExtraParameter(key: String, value: Any?)
    fun setExtraParameter(key: String, value: String?)
}
