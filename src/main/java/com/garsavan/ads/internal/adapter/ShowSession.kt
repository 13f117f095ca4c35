package com.garsavan.ads.internal.adapter

import com.garsavan.ads.internal.ConsentSnapshot
import kotlinx.coroutines.flow.Flow

/**
 * One show: its [events] and what was served. [servedAd] is blank when nothing was served.
 */
internal class ShowSession(eventFlow: Flow<ShowEvent>, servedAdSnapshot: ServedAdSnapshot?) {
    val events: Flow<ShowEvent> = eventFlow
    /**
     * A blank snapshot spares null checks. trackRevenue then takes a fresh consent snapshot and
     * the ad's own bid floor.
     */
    val servedAd: ServedAdSnapshot = servedAdSnapshot ?: ServedAdSnapshot()
}

/**
 * The served instance's load-time values, kept for the revenue event: the instance may be reloaded
 * before the revenue arrives.
 */
internal data class ServedAdSnapshot(
    val isFallback: Boolean? = null,
    val overrideBidFloor: Double? = null,
    val consentSnapshot: ConsentSnapshot? = null,
)

/**
 * Copies the values at show start, because the instance may be reloaded before the revenue
 * arrives.
 */
internal fun FullscreenAd.toServedAdSnapshot(): ServedAdSnapshot = ServedAdSnapshot(isFallback, overrideBidFloor, consentSnapshot)
