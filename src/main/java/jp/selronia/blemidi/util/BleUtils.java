/*
 * Static helpers that check a Context for Bluetooth LE support and an enabled adapter, and keep
 * one device address in a private SharedPreferences file so a later launch can read it back. Save,
 * read and clear all go through the same file and key.
 */
package jp.selronia.blemidi.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Bluetooth checks and the address of the last connected BLE MIDI device.
 */
public class BleUtils {
    /**
     * True when the phone has Bluetooth LE and a Bluetooth adapter.
     */
    public static boolean canScanBleDevice(Context context) {
        // Short-circuits, so the adapter lookup runs only when the LE feature is reported.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getAdapter(context) != null;
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static void saveConnectedBleDevice(Context context, String address) {
        // apply() writes to disk in the background, but a read right after still sees the new
        // value from the in-memory copy.
        getPreferences(context).edit().putString(Constants.PREVIOUS_CONNECTED_BLE_DEVICE_KEY, address).apply();
    }

    /**
     * Null when no device is saved.
     */
    public static String getSavedConnectedAddress(Context context) {
        return getPreferences(context).getString(Constants.PREVIOUS_CONNECTED_BLE_DEVICE_KEY, null);
    }

    public static void clearSavedConnectedBleDevice(Context context) {
        getPreferences(context).edit().remove(Constants.PREVIOUS_CONNECTED_BLE_DEVICE_KEY).apply();
    }

    private static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth service yields null instead of an exception, and both checks above
        // treat that as no Bluetooth.
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Constants.PREVIOUS_CONNECTED_BLE_DEVICE, Context.MODE_PRIVATE);
    }
}
