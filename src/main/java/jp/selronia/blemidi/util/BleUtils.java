package jp.selronia.blemidi.util;

import android.content.Context;

// SKELETON (compile only): issue 4 writes the real one
public class BleUtils {
    public static boolean canScanBleDevice(Context context) {
        return false;
    }

    public static boolean isBluetoothEnabled(Context context) {
        return false;
    }

    public static void saveConnectedBleDevice(Context context, String address) {
    }

    public static String getSavedConnectedAddress(Context context) {
        return null;
    }

    public static void clearSavedConnectedBleDevice(Context context) {
    }
}
