package com.lormetix.adn.core;

import android.content.Context;

import com.lormetix.adn.app.AppInfo;

/**
 * Holds the host app's application context, set by LormeTixAdSdk.init.
 */
public final class AppContextHolder {
    private static final AppContextHolder INSTANCE = new AppContextHolder();

    /**
     * Volatile, so a context set on one thread is seen by readers on any other.
     */
    private volatile Context context;
    private volatile AppInfo appInfo;

    public static AppContextHolder getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Only the application context is kept, so no Activity is held alive.
        this.context = context.getApplicationContext();
        this.appInfo = new AppInfo(this.context);
    }

    /** Null until the host has called LormeTixAdSdk.init. */
    public Context getContext() {
        return context;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }
}
