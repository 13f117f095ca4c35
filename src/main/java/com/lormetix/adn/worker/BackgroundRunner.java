package com.lormetix.adn.worker;

import com.lormetix.adn.util.TaskExecutors;

/**
 * Runs work off the calling thread. The pool's threads have no Looper, so an ExoPlayer built there
 * binds to the main looper and can be handed to the main thread.
 */
public abstract class BackgroundRunner {
    public static void runAsync(Runnable task) {
        TaskExecutors.background.execute(task);
    }
}
