package com.garsavan.ads

/**
 * Where [GarsavanAdsShowCallback.onAdRevenuePaid] runs for fullscreen ads: posted to the main
 * thread, or called inline on the SDK thread that received the revenue.
 */
enum class CallbackDelivery { MAIN_THREAD, NATIVE_THREAD }
