package com.lormetix.adn.managers.localt;

import android.util.Pair;

/**
 * An attribution (MMP) SDK read through reflection. resolveId may block, so it is called off the
 * main thread.
 */
public abstract class MMPProvider {
    /** Longest wait for an id delivered by callback. */
    protected static final long ADID_TIMEOUT_MS = 3000;

    /**
     * (id, null) on success, else (null, code): 1 = SDK class absent, 2 = method missing or
     * reflection error, 4 = timeout, null = other failure.
     */
    public abstract Pair<String, Integer> resolveId();

    public abstract String getName();

    public abstract int getProviderId();

    public abstract MMPResult createResult(String dimensionValue);

    /** An attribution id tagged with its provider (1 = AppsFlyer, 2 = Adjust). */
    public static class MMPResult {
        /**
         * Which provider the id came from, so ids from different attribution SDKs stay apart.
         */
        public final int providerId;
        public final String dimensionValue;

        public MMPResult(int providerId, String dimensionValue) {
            this.providerId = providerId;
            this.dimensionValue = dimensionValue;
        }
    }
}
