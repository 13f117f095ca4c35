package com.garsavan.internal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Tells listeners when the app goes to the background (pause) or comes back (resume).
 * Listeners run on the main thread.
 */
internal class ApplicationLifecycleObserver(
    scope: CoroutineScope,
    lifecycle: Lifecycle,
) : DefaultLifecycleObserver {
    /**
     * Copy-on-write lists let listeners be added from any thread while a main-thread callback
     * iterates them.
     */
    private val pauseListeners = CopyOnWriteArrayList<() -> Unit>()
    private val resumeListeners = CopyOnWriteArrayList<() -> Unit>()

    init {
        // A lifecycle only accepts observers on the main thread, and init may run on Unity's.
        scope.launch(Dispatchers.Main.immediate) { lifecycle.addObserver(this@ApplicationLifecycleObserver) }
    }

    /**
     * Listeners are never removed. A listener added before the observer is registered still hears
     * later pauses and resumes.
     */
    fun addOnPauseListener(listener: () -> Unit) {
        pauseListeners.add(listener)
    }

    fun addOnResumeListener(listener: () -> Unit) {
        resumeListeners.add(listener)
    }

    override fun onPause(owner: LifecycleOwner) = pauseListeners.forEach { it() }

    override fun onResume(owner: LifecycleOwner) = resumeListeners.forEach { it() }
}
