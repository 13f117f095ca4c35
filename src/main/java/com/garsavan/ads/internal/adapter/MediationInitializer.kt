package com.garsavan.ads.internal.adapter

import kotlinx.coroutines.flow.StateFlow

/**
 * Starts the mediation SDK. [initializationState] turns true once it is initialized; loads and
 * shows are refused before that. [countryCode] is the user's country, upper-case.
 */
internal interface MediationInitializer {
    val countryCode: String
    /**
     * A StateFlow lets callers suspend until it turns true, and a late collector gets the current
     * value at once.
     */
    val initializationState: StateFlow<Boolean>

    /**
     * Failures come back as a failed Result rather than an exception.
     */
    suspend fun initializeSdk(key: String, userId: String): Result<Unit>

    /** A country reported by a loaded ad. MAX reads the country from its own configuration, so it keeps none. */
    fun updateCountryCode(countryCode: String) = Unit
}
