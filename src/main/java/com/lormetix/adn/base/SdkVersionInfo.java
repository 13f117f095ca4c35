/*
 * Exposes a fixed version string through a constant and a static getter.
 */
package com.lormetix.adn.base;

/**
 * This SDK's build version.
 */
public abstract class SdkVersionInfo {
    public static final String VERSION = "1.0.0";

    public static String getVersion() {
        return VERSION;
    }
}
