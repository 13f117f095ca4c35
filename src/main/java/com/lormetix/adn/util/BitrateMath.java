package com.lormetix.adn.util;

public abstract class BitrateMath {
    /** Bytes over milliseconds as kbit/s (bits per ms); 0 when no time has elapsed. */
    public static long computeBitrate(long bytes, double elapsedMs) {
        if (elapsedMs <= 0) {
            return 0;
        }
        return (long) (bytes * 8 / elapsedMs);
    }
}
