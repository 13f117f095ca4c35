package com.lormetix.adn.app;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The host app's package information.
 */
public final class AppInfo {
    private final Context context;

    public AppInfo(Context context) {
        this.context = context;
    }

    /** The host app's versionName, or null when it cannot be read. */
    public String getVersionName() {
        try {
            // Flags 0 ask for basic package info only. versionName may still be null when the
            // manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
