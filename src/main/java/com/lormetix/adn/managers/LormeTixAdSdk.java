package com.lormetix.adn.managers;

import android.content.Context;

import com.lormetix.adn.config.SettingsRegistry;
import com.lormetix.adn.core.AppContextHolder;

import java.util.Map;

/**
 * The SDK singleton. The host calls init once, before any playback, preload or probe call.
 */
public final class LormeTixAdSdk {
    private static final LormeTixAdSdk INSTANCE = new LormeTixAdSdk();

    public static LormeTixAdSdk getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the app context (held by AppContextHolder) and the server-delivered settings; the
     * ExoPlayer probe reads "eexop" once, on its first call.
     */
    public void init(Context context, Map<String, Integer> settings) {
        // A repeated init replaces the held context.
        AppContextHolder.getInstance().init(context);
        // Settings are merged, so a repeated init keeps any earlier key it does not resend.
        SettingsRegistry.getInstance().putAll(settings);
    }

    public Context getContext() {
        return AppContextHolder.getInstance().getContext();
    }
}
