package com.garsavan.ads

/**
 * An ad with the ids that tie its events together: the strategy [requestId] and the [adLoadId] of
 * the load that produced it.
 */
interface GarsavanAdInternal : GarsavanAd {
    val requestId: String?
    val adLoadId: String?
    val overrideBidFloor: Double?

    companion object {
        /** The stand-in for "no ad" in failure callbacks: no ids, empty unit and format. */
        fun createEmptyGarsavanAd(): GarsavanAdInternal = GarsavanAdInternalDto(
            null, null, "", null, null, null, "", null, null, null, null, null, null,
        )
    }
}

/**
 * A fixed copy of an ad's values. [placement] is its placement tag, [requestLatencyMillis] its
 * latency.
 */
internal data class GarsavanAdInternalDto(
    override val requestId: String?,
    override val adLoadId: String?,
    override val adUnitId: String,
    override val revenue: Double?,
    override val networkName: String?,
    val placement: String?,
    override val adFormat: String,
    override val creativeId: String?,
    val requestLatencyMillis: Long?,
    override val networkPlacement: String?,
    override val revenuePrecision: String?,
    override val waterfallInfo: GarsavanAdWaterfallInfo?,
    override val overrideBidFloor: Double?,
) : GarsavanAdInternal {
    /**
     * These getters map the constructor names onto the interface names. toGarsavanAd passes
     * placementTag and latency back in the same constructor slots, so a copy keeps both values.
     */
    override val placementTag: String? get() = placement
    override val latency: Long? get() = requestLatencyMillis
}

/** Copies the ad's current values, so later loads of a live instance do not change what the app holds. */
internal fun GarsavanAdInternal.toGarsavanAd(): GarsavanAd = GarsavanAdInternalDto(
    requestId, adLoadId, adUnitId, revenue, networkName, placementTag, adFormat, creativeId, latency,
    networkPlacement, revenuePrecision, waterfallInfo, overrideBidFloor,
)
