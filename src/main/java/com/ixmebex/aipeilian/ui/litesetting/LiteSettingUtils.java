package com.ixmebex.aipeilian.ui.litesetting;

// SKELETON (compile only): issue 5 writes the real one
public class LiteSettingUtils {
    public static void onDeviceConnected() {
    }

    public static void onDeviceDisConnected() {
    }
}
