/*
 * Static hooks for device connection changes. A connection opens the settings activity on its
 * calibration page when MidiDeviceMgr.deviceNotAdjusted() is true. A disconnection closes the
 * settings activity if it is the tracked current activity.
 */
package com.ixmebex.aipeilian.ui.litesetting;

import android.app.Activity;
import android.content.Intent;

import com.ixmebex.aipeilian.app.App;
import com.ixmebex.aipeilian.app.MidiDeviceMgr;

/* 设备连接/断开时打开或关闭钢琴设置页面 */
public class LiteSettingUtils {
    public static void onDeviceConnected() {
        // 可校准且未校准的设备，直接打开校准页
        if (MidiDeviceMgr.deviceNotAdjusted()) {
            Intent intent = new Intent(App.context(), LiteSettingActivity.class);
            intent.putExtra(LiteSettingActivity.KEY_TO_ADJUST, true);
            // Needed because the start comes from the application context rather than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.context().startActivity(intent);
        }
    }

    public static void onDeviceDisConnected() {
        // Reads and finishes the activity on the main thread whatever thread reports the
        // disconnection.
        App.runOnUiThread(() -> {
            Activity activity = App.getAppLifeCycle().getCurrentActivity();
            if (activity instanceof LiteSettingActivity) {
                activity.finish();
            }
        });
    }
}
