package com.garsavan.ads

import android.view.View

/**
 * A banner or MREC placement. [view] goes into the app's layout; every call must be made on the
 * main thread.
 */
interface GarsavanAdView {
    val view: View
    val adUnitId: String

    /**
     * Null drops the view's events until a listener is set again.
     */
    fun setListener(listener: GarsavanAdsAdViewCallback?)
    fun load()
    fun startAutoRefresh()
    fun stopAutoRefresh()
    fun destroy()
    fun setPlacement(placement: String?)
    fun setCustomData(customData: String?)
    fun setExtraParameter(key: String, value: String?)
    fun setLocalExtraParameter(key: String, value: Any?)
    fun setBackgroundColor(color: Int)
}
