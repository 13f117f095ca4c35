package com.garsavan.ads

/**
 * The mediation waterfall that produced an ad or a load error.
 */
data class GarsavanAdWaterfallInfo(
    val name: String,
    val testName: String,
    val latencyMillis: Long,
    val networkResponses: List<GarsavanAdNetworkResponse>,
)

/**
 * One network's answer in the waterfall. [adLoadState] is "loaded", "failed_to_load" or
 * "not_attempted"; [initializationStatus] is -1 when unknown.
 */
data class GarsavanAdNetworkResponse(
    val adLoadState: String,
    val mediatedNetworkName: String,
    val mediatedNetworkClassName: String,
    val adapterVersion: String,
    val mediatedNetworkSdkVersion: String,
    val initializationStatus: Int,
    val isBidding: Boolean,
    val latencyMillis: Long,
    val errorCode: Int?,
    val errorMessage: String?,
)
