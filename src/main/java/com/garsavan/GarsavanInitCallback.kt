package com.garsavan

/** Told once, on the main thread, how [GarsavanSdk.initialize] ended. */
interface GarsavanInitCallback {
    /** [errorMessage] is null when initialization succeeded. */
    fun onInitializationComplete(errorMessage: String?)
}
