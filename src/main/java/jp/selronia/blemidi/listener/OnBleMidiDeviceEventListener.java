package jp.selronia.blemidi.listener;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

/**
 * device scanning, connecting callback for BLE manager
 *
 */
public interface OnBleMidiDeviceEventListener {

    /*
     * Ble MIDI device status constants
     */

    int DEVICE_IDLE = 0;

    /**
     * Status values passed to onDeviceStatusChanged run from 0 to 14 with no gaps.
     */
    int DEVICE_SERVICE_DISCOVERING = 1;

    int DEVICE_SERVICE_DISCOVERED_OK = 2;

    int DEVICE_SERVICE_DISCOVERED_FAILED = 3;

    int DEVICE_CHAR_DISCOVERING = 4;

    int DEVICE_CHAR_DISCOVERED_OK = 5;

    int DEVICE_CHAR_DISCOVERED_FAILED = 6;

    int DEVICE_CHAR_RECV_DATA = 7;

    int DEVICE_CHAR_ENABLE_WRITE = 8;

    int DEVICE_CONNECTING = 9;

    int DEVICE_CONNECTED = 10;

    int DEVICE_CONNECT_FAILED = 11;

    int DEVICE_DISCONNECTED = 12;

    int DEVICE_OFFLINE = 13;

    int DEVICE_ERROR = 14;

    /**
     * Negative, so it lies outside the 0 to 14 status range and cannot be confused with a status.
     */
    int DEVICE_SIGNAL_UNKNOWN = -1000;

    /**
     * already found this device
     *
     * @param device BluetoothDevice
     * @param rssi   Ble device signal strength
     */
    void onDeviceFound(@NonNull BluetoothDevice device, int rssi);

    /**
     * lost device connect signal
     *
     * @param device BluetoothDevice
     */
    void onDeviceLost(@NonNull BluetoothDevice device);

    /**
     * Ble device status changed
     *
     * @param device BluetoothDevice
     * @param status BLE MIDI status
     * @param rssi   Ble device signal strength
     */
    void onDeviceStatusChanged(@NonNull BluetoothDevice device, int status, int rssi);

    /**
     * scanning status changed
     *
     * @param scanning scanning or not
     */
    void onMidiScanStatusChanged(boolean scanning);

}
