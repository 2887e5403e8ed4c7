/*
 * Writes the event name and JSON text to the debug log and does nothing else.
 */
package com.ixmebex.aipeilian.utils;

import android.util.Log;

/* 页面埋点，记录到日志 */
public class TrackUtils {
    private static final String TAG = "TrackUtils";

    public static void track(String eventName, String jsonData) {
        Log.d(TAG, "track: " + eventName + " " + jsonData);
    }
}
