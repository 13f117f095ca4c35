package com.garsavan.ads.internal.adapter

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

/**
 * Wait until the strategy's wakeup count is strictly greater than [observedWakeupCount].
 */
internal suspend fun idleBackoffIdle(strategy: ContinuousLoadingStrategy, observedWakeupCount: Int) {
    // first() returns as soon as a wakeup count above the observed one is seen, so wakeups that
    // happened earlier are not missed.
    coroutineScope {
        strategy.wakeupUpdates.first { it > observedWakeupCount }
    }
}
