package com.garsavan.ads

/**
 * An ad as the callbacks hand it to the app. [latency] is the request latency in milliseconds.
 */
interface GarsavanAd {
    val adUnitId: String
    val adFormat: String
    /**
     * Revenue and the other optional fields may be null; callers must check before use.
     */
    val revenue: Double?
    val networkName: String?
    val placementTag: String?
    val creativeId: String?
    val latency: Long?
    val networkPlacement: String?
    val revenuePrecision: String?
    val waterfallInfo: GarsavanAdWaterfallInfo?
}
