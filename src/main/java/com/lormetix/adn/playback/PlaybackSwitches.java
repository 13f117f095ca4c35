/*
 * Maps four playback features to setting keys, each checked through isOn.
 */
package com.lormetix.adn.playback;

import com.lormetix.adn.config.SettingsRegistry;

/**
 * Playback feature switches, read from SettingsRegistry on each call (1 = on, the default).
 */
public abstract class PlaybackSwitches {

    public static boolean isPoolEnabled() {
        return isOn("eexpl");
    }

    public static boolean isPrewarmEnabled() {
        return isOn("eexpw");
    }

    public static boolean isFragmentCacheEnabled() {
        return isOn("eexfc");
    }

    public static boolean isPreloadCancelEnabled() {
        return isOn("eexpc");
    }

    /**
     * isOn passes 1 as the default, so an unset key is on; any stored value other than 1, such as
     * 0 or 2, turns the feature off.
     */
    public static boolean isOn(String key) {
        return SettingsRegistry.getInstance().getInt(key, null, 1) == 1;
    }
}
