package com.lormetix.adn.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared executors of the SDK.
 */
public abstract class TaskExecutors {
    /** Background pool for blocking work such as CacheWriter.cache(). */
    public static final Executor background = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "adn-background");
        t.setDaemon(true);
        return t;
    });
}
