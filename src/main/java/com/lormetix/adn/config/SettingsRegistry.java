package com.lormetix.adn.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-delivered integer settings (such as "eexop", "eefrt"), handed in by the host through
 * LormeTixAdSdk.init before the first playback call.
 */
public final class SettingsRegistry {
    private static final SettingsRegistry INSTANCE = new SettingsRegistry();

    /**
     * Concurrent, so init may write while playback threads read.
     */
    private final Map<String, Integer> values = new ConcurrentHashMap<>();

    public static SettingsRegistry getInstance() {
        return INSTANCE;
    }

    public void putAll(Map<String, Integer> settings) {
        // Merges: keys absent from settings keep earlier values. A null map or a null value
        // throws, since this map holds no nulls.
        values.putAll(settings);
    }

    /**
     * The SDK-wide value of key, or defValue when unset. Callers pass a null scope, the only one
     * held here.
     */
    public int getInt(String key, String scope, int defValue) {
        Integer value = values.get(key);
        return value == null ? defValue : value;
    }
}
