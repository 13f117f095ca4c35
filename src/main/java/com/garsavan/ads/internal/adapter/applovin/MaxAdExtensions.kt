package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxMediatedNetworkInfo
import com.applovin.mediation.MaxNetworkResponseInfo
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdInternalDto
import com.garsavan.ads.GarsavanAdNetworkResponse
import com.garsavan.ads.GarsavanAdWaterfallInfo
import java.lang.reflect.Method

/**
 * Blank networkPlacement and revenuePrecision become null, while a missing adUnitId or format
 * becomes an empty string.
 */
internal fun MaxAd.toGarsavanAdInternal(
    requestId: String?,
    adLoadId: String?,
    overrideBidFloor: Double? = null,
    adFormat: String? = null,
): GarsavanAdInternal = GarsavanAdInternalDto(
    requestId = requestId,
    adLoadId = adLoadId,
    adUnitId = adUnitId ?: "",
    revenue = revenue,
    networkName = networkName,
    placement = placement,
    // Prefer the format passed in by the caller; otherwise fall back to
    // the label of MaxAd.format.
    adFormat = adFormat ?: format?.label ?: "",
    creativeId = creativeId,
    requestLatencyMillis = requestLatencyMillis,
    networkPlacement = networkPlacement?.takeIf { it.isNotBlank() },
    revenuePrecision = revenuePrecision?.takeIf { it.isNotBlank() },
    waterfallInfo = waterfall?.toGarsavanWaterfallInfo(),
    overrideBidFloor = overrideBidFloor,
)

/**
 * Convert an AppLovin-MAX [MaxAdWaterfallInfo] into the SDK-internal
 * representation.
 */
internal fun MaxAdWaterfallInfo.toGarsavanWaterfallInfo(): GarsavanAdWaterfallInfo =
    GarsavanAdWaterfallInfo(
        name = name,
        testName = testName,
        latencyMillis = latencyMillis,
        networkResponses = networkResponses.map { it.toGarsavanNetworkResponse() },
    )

private fun MaxNetworkResponseInfo.AdLoadState.toWireString(): String = when (this) {
    MaxNetworkResponseInfo.AdLoadState.AD_LOADED -> "loaded"
    MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD -> "failed_to_load"
    MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED -> "not_attempted"
    else -> "not_attempted"  // forward-compat — treat new states as not_attempted
}

internal fun MaxNetworkResponseInfo.toGarsavanNetworkResponse(): GarsavanAdNetworkResponse {
    return GarsavanAdNetworkResponse(
        adLoadState = adLoadState.toWireString(),
        mediatedNetworkName = mediatedNetwork?.name ?: "",
        mediatedNetworkClassName = mediatedNetwork?.adapterClassName ?: "",
        adapterVersion = mediatedNetwork?.adapterVersion ?: "",
        mediatedNetworkSdkVersion = mediatedNetwork?.sdkVersion ?: "",
        // -1 when the network info or its initialization status is unavailable.
        initializationStatus = mediatedNetwork?.let { initializationStatusCode(it) } ?: INITIALIZATION_STATUS_UNKNOWN,
        isBidding = isBidding,
        latencyMillis = latencyMillis,
        errorCode = error?.code,
        errorMessage = error?.message,
    )
}

// The reflective lookups are cached for the most recently seen
// network-info class.
@Volatile
private var cachedStatusReader: StatusReader? = null

private const val INITIALIZATION_STATUS_UNKNOWN = -1
private const val GET_INITIALIZATION_STATUS = "getInitializationStatus"

/**
 * Reads the mediated network's initialization status code reflectively,
 * returning -1 when it cannot be determined.
 */
internal fun initializationStatusCode(mediatedNetwork: MaxMediatedNetworkInfo): Int {
    // Keyed by the runtime class, since the concrete type may expose the getter when the interface
    // does not.
    val reader = statusReaderFor(mediatedNetwork.javaClass)
    val statusGetter = reader.getStatus ?: return INITIALIZATION_STATUS_UNKNOWN
    val codeGetter = reader.getCode ?: return INITIALIZATION_STATUS_UNKNOWN
    return runCatching {
        // This return exits initializationStatusCode directly, so a null status yields -1 without
        // calling getCode; any reflective exception is also mapped to -1 by getOrDefault.
        val status = statusGetter.invoke(mediatedNetwork) ?: return INITIALIZATION_STATUS_UNKNOWN
        (codeGetter.invoke(status) as? Int) ?: INITIALIZATION_STATUS_UNKNOWN
    }.getOrDefault(INITIALIZATION_STATUS_UNKNOWN)
}

private fun statusReaderFor(type: Class<out MaxMediatedNetworkInfo>): StatusReader {
    // The cache holds only one class, so alternating network-info classes re-resolve each time;
    // racing threads may each resolve, but any result is correct for its type.
    cachedStatusReader?.takeIf { it.type == type }?.let { return it }
    val resolved = resolveStatusReader(type)
    cachedStatusReader = resolved
    return resolved
}

private fun resolveStatusReader(type: Class<out MaxMediatedNetworkInfo>): StatusReader {
    // Prefer the interface getter; otherwise look for a public no-arg
    // getter on the concrete class.
    val getter = interfaceStatusGetter
        ?: type.methods.firstOrNull {
            // Requiring no parameters keeps the later invoke(mediatedNetwork) call valid; an
            // overload taking arguments would throw on invocation.
            it.name == GET_INITIALIZATION_STATUS && it.parameterTypes.isEmpty()
        }
    // getCode is looked up on the getter's declared return type, so a status type without a public
    // getCode leaves codeGetter null and the status reads as -1.
    val codeGetter = getter?.returnType?.let { statusType ->
        runCatching { statusType.getMethod("getCode") }.getOrNull()
    }
    return StatusReader(type, getter, codeGetter)
}

/** The status getter and its code getter found for one network-info class; null when missing. */
private class StatusReader(
    val type: Class<out MaxMediatedNetworkInfo>,
    val getStatus: Method?,
    val getCode: Method?,
)

/**
 * Resolves the public-interface getter `getInitializationStatus()`, or null
 * if the interface does not declare it.
 */
private val interfaceStatusGetter: Method? by lazy {
    // Resolved once per process; a null result makes every lookup fall back to scanning the
    // concrete class's public methods.
    runCatching { MaxMediatedNetworkInfo::class.java.getMethod(GET_INITIALIZATION_STATUS) }.getOrNull()
}

internal fun MaxError.toGarsavanAdError(adUnitId: String?): GarsavanAdError {
    // Mediated-network details are only kept when the network reported a
    // message or a code other than 0 / -1.
    val hasSdkError = mediatedNetworkErrorMessage.isNotBlank() ||
        (mediatedNetworkErrorCode != 0 && mediatedNetworkErrorCode != -1)
    return GarsavanAdError(
        message = message,
        adUnitId = adUnitId,
        code = code,
        mediatedNetworkErrorCode = if (hasSdkError) mediatedNetworkErrorCode else null,
        mediatedNetworkErrorMessage = if (hasSdkError) mediatedNetworkErrorMessage.takeIf { it.isNotBlank() } else null,
        requestLatencyMillis = requestLatencyMillis.takeIf { it >= 0L },
        waterfallInfo = waterfall?.toGarsavanWaterfallInfo(),
    )
}
