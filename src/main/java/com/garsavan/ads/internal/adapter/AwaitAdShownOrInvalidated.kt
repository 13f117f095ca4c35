package com.garsavan.ads.internal.adapter

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspend until [loadedAd] is shown or invalidated.
 *
 * The pending continuation is stored in [continuationSlot]; a watcher coroutine
 * tracks [loadedAd] until the continuation resumes.
 */
internal suspend fun awaitAdShownOrInvalidated(
    continuationSlot: AtomicReference<CancellableContinuation<Unit>?>,
    loadedAd: ContinuousLoadingStrategy.LoadedAd,
) {
    coroutineScope {
        var job: Job? = null
        try {
            // The continuation is published in the slot before the watcher starts, so whoever
            // resumes it always finds it there.
            suspendCancellableCoroutine<Unit> { cont ->
                continuationSlot.set(cont)
                // The cancellation handler is registered before launch, so cancelling the scope
                // always leaves the slot empty.
                cont.invokeOnCancellation {
                    // Clear the slot so no one resumes a cancelled continuation.
                    continuationSlot.set(null)
                }
                // The watcher is a child of this scope, so the scope cannot complete while the
                // watcher is still running.
                job = launch {
                    loadedAd.awaitInvalidation(continuationSlot)
                }
            }
        } finally {
            // The watcher is no longer needed once the continuation has resumed or failed.
            job?.cancel()
        }
    }
}

/** Waits until the ad's invalidation count passes its baseline, then resumes the continuation in [continuationSlot]. */
private suspend fun ContinuousLoadingStrategy.LoadedAd.awaitInvalidation(
    continuationSlot: AtomicReference<CancellableContinuation<Unit>?>,
) {
    ad.invalidationCount.first { it > invalidationBaseline }
    continuationSlot.getAndSet(null)?.resume(Unit)
}
