package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks per-format cooldown timestamps to prevent rapid-fire ad requests.
 *
 * Thread-safe via [ConcurrentHashMap].
 * State is kept in memory only.
 */
class CooldownTracker {

    private val lastCooldownAttemptTimes = ConcurrentHashMap<GarsavanAdFormatType, Long>()

    /**
     * Returns `true` if the given ad format type is currently within its cooldown window.
     *
     * @param adFormatType The ad format to check.
     * @param cooldownSeconds The cooldown duration in seconds.
     * @return `true` if still in cooldown, `false` if ready to fill.
     */
    fun isInCooldown(adFormatType: GarsavanAdFormatType, cooldownSeconds: Int): Boolean {
        // A zero or negative cooldown always disables the check, whatever was recorded.
        if (cooldownSeconds <= 0) return false
        val lastTime = lastCooldownAttemptTimes[adFormatType] ?: return false
        // Multiplying by 1000L widens to Long before the product, so large second values cannot
        // overflow Int; e.g. 30 seconds gives 30_000 ms.
        return System.currentTimeMillis() - lastTime < cooldownSeconds * 1000L
    }

    /**
     * Records that a backoff/cooldown has occurred for the given ad format type.
     *
     * @param adFormatType The ad format type that just entered cooldown.
     */
    fun recordCooldownAttempt(adFormatType: GarsavanAdFormatType) {
        // Each call overwrites the previous time, so the window restarts from the latest attempt.
        lastCooldownAttemptTimes[adFormatType] = System.currentTimeMillis()
    }

    /**
     * Resets the cooldown timestamp for the given ad format type.
     *
     * @param adFormatType The ad format type to reset.
     */
    fun reset(adFormatType: GarsavanAdFormatType) {
        lastCooldownAttemptTimes.remove(adFormatType)
    }
}
