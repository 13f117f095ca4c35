package com.garsavan.ads

import kotlinx.coroutines.Job

/**
 * [GarsavanAds] with the step GarsavanSdk runs once the config is known: [init] takes the config
 * init result and starts the mediation SDK.
 */
interface GarsavanAdsInternal : GarsavanAds {
    /**
     * A configResult that is not a ConfigInitResult skips the mediation settings, but consent and
     * SDK init still run.
     */
    fun init(configResult: Any?, userId: String): Job
}
