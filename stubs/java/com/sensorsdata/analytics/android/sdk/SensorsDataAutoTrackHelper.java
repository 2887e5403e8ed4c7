/*
 * Stand-in for the Sensors Data analytics SDK (an analytics service that is not rebuilt here): the
 * one called member logs what it is given.
 */
package com.sensorsdata.analytics.android.sdk;

import android.util.Log;

public class SensorsDataAutoTrackHelper {
    private static final String TAG = "SensorsData";

    public static void trackTabHost(String tabName) {
        Log.d(TAG, "trackTabHost: " + tabName);
    }
}
