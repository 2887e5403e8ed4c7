/*
 * Persists one flag: hasShowConnect is false until setShowConnect writes true, and nothing here
 * resets it.
 */
package com.ixmebex.aipeilian.app;

import com.ixmebex.aipeilian.utils.SharedPreferenceUtils;

/* 钢琴连接弹窗是否已选择“不再提示” */
public class DeviceConnectPreference {
    private static final String KEY_HAS_SHOW_CONNECT = "key_has_show_connect";

    public static boolean hasShowConnect() {
        return (Boolean) SharedPreferenceUtils.get(App.context(), KEY_HAS_SHOW_CONNECT, false);
    }

    public static void setShowConnect() {
        SharedPreferenceUtils.put(App.context(), KEY_HAS_SHOW_CONNECT, true);
    }
}
