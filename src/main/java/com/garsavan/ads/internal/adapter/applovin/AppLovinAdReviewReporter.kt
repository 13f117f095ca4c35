/*
 * Handles each MAX ad-review creative id in two ways. It queues a backend event in scope, with
 * holdout, init outcome and country read when the id arrives. It also calls the app's listener
 * right away on the reporting thread, without waiting for the event. The listener can be replaced
 * or removed at any time.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.logAdReviewCreativeIdGeneratedEvent
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Receives MAX ad-review creative ids: each one is sent as an event and handed to the listener the
 * app set through the MAX functions.
 */
internal class AppLovinAdReviewReporter(
    private val eventRepository: EventRepository,
    private val scope: CoroutineScope,
    private val isHoldoutProvider: () -> Boolean,
    private val initOutcomeProvider: () -> InitOutcome?,
    private val userCountryProvider: () -> String,
) {
    /**
     * Volatile, so a listener set on one thread is seen by report on another.
     */
    @Volatile
    private var listener: ((String?, GarsavanAd) -> Unit)? = null

    /** Null removes the listener. */
    fun setListener(listener: ((String?, GarsavanAd) -> Unit)?) {
        this.listener = listener
    }

    fun report(creativeId: String?, ad: GarsavanAdInternal) {
        val isHoldout = isHoldoutProvider()
        val initOutcome = initOutcomeProvider()
        val countryCode = userCountryProvider()
        scope.launch {
            eventRepository.logAdReviewCreativeIdGeneratedEvent(
                ad.requestId, ad.adLoadId, ad.adUnitId, ad.adFormat, ad.networkName, creativeId, isHoldout,
                initOutcome, countryCode,
            )
        }
        // The listener gets a fixed copy of the ad, and is skipped when none is set; creativeId
        // may be null.
        listener?.invoke(creativeId, ad.toGarsavanAd())
    }
}
