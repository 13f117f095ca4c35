/*
 * Wraps one private SharedPreferences file, adn_prefs, behind static getters and setters. Each
 * call looks the file up again through AppContextHolder, so before init getContext returns null
 * and prefs() throws a NullPointerException.
 */
package com.lormetix.adn.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormetix.adn.core.AppContextHolder;

/**
 * The SDK's persistent key-value store (SharedPreferences), kept across process restarts. Needs
 * the context from LormeTixAdSdk.init.
 */
public abstract class PrefsStore {

    public static SharedPreferences prefs() {
        return AppContextHolder.getInstance().getContext().getSharedPreferences("adn_prefs", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        prefs().edit().putInt(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
