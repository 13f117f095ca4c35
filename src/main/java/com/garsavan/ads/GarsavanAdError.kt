package com.garsavan.ads

/**
 * Why a load or show failed. The mediated-network fields are set only when the network reported
 * its own error.
 */
data class GarsavanAdError(
    val message: String,
    val adUnitId: String?,
    val code: Int? = null,
    val mediatedNetworkErrorCode: Int? = null,
    val mediatedNetworkErrorMessage: String? = null,
    val requestLatencyMillis: Long? = null,
    val waterfallInfo: GarsavanAdWaterfallInfo? = null,
)
