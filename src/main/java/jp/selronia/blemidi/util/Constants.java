/*
 * Shared string constants: a log tag and name/key pairs labelled for the auto-connect setting and
 * the previously connected device.
 */
package jp.selronia.blemidi.util;

/**
 * Constants for BLE Central Driver
 */
public interface Constants {

    String TAG = "blemidi";

    String AUTO_CONNECT_BLE_DEVICE = "BLE_AUTO_CONNECT";

    String AUTO_CONNECT_BLE_DEVICE_KEY = "autoConnect";

    String PREVIOUS_CONNECTED_BLE_DEVICE = "PRE_CONNECTED_BLE_DEVICE";

    String PREVIOUS_CONNECTED_BLE_DEVICE_KEY = "bleDeviceAddress";

}
