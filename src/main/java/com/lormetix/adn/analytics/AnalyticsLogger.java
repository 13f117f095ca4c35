package com.lormetix.adn.analytics;

import android.util.Log;

import com.lormetix.adn.event.EventParams;

/**
 * Reports analytics events through the SDK's log (tag "AnalyticsLogger").
 */
public abstract class AnalyticsLogger {
    public static final String TAG = "AnalyticsLogger";

    /** Logs "event &lt;id&gt; {params}": base, then custom and ext when given, later keys winning. */
    public static void report(int eventId, EventParams base, EventParams custom, EventParams ext) {
        // Merges into a fresh map, so the three parameter sets passed in are never changed.
        EventParams all = new EventParams();
        // Any of the three may be null. A key in ext overrides custom, which overrides base.
        for (EventParams p : new EventParams[]{base, custom, ext}) {
            if (p != null) {
                all.values.putAll(p.values);
            }
        }
        Log.i(TAG, "event " + eventId + " " + all);
    }
}
