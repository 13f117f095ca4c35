package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformWhile

/**
 * What happens to a fullscreen ad while it is shown. [Hidden] and [Failed] end the show.
 */
sealed class ShowEvent {
    abstract val garsavanAd: GarsavanAdInternal

    data class Success(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Clicked(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Revenue(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Reward(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Hidden(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Failed(override val garsavanAd: GarsavanAdInternal, val error: GarsavanAdError) : ShowEvent()
}

/**
 * Mirrors one show into [FullscreenAdapter.isAdShowingFlow]: true once displayed, false when it
 * ends. Stops after [ShowEvent.Hidden] or [ShowEvent.Failed], since the ad's flow never completes.
 */
internal suspend fun Flow<ShowEvent>.emitShowingStateEvents() {
    // transformWhile emits the ending event before returning false, so Hidden and Failed still
    // reach collect and reset the flag. Without the stop, collect would suspend forever on the
    // ad's flow.
    transformWhile { event ->
        emit(event)
        event !is ShowEvent.Hidden && event !is ShowEvent.Failed
    }.collect { event ->
        when (event) {
            is ShowEvent.Success -> FullscreenAdapter.isAdShowingFlow.emit(true)
            is ShowEvent.Hidden, is ShowEvent.Failed -> FullscreenAdapter.isAdShowingFlow.emit(false)
            else -> Unit
        }
    }
}
