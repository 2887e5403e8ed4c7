package com.ixmebex.aipeilian.utils;

import android.util.Log;

/* 页面埋点，交给统计 SDK 记录 */
public class TrackUtils {
    private static final String TAG = "TrackUtils";

    public static void track(String eventName, String jsonData) {
        Log.d(TAG, "track: " + eventName + " " + jsonData);
    }
}
