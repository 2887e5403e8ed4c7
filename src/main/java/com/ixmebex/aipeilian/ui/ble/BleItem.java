/*
 * Row state for one BluetoothDevice: the device is fixed at construction, while signal and status
 * are updated in place and are 0 until set.
 */
package com.ixmebex.aipeilian.ui.ble;

import android.bluetooth.BluetoothDevice;

/* 蓝牙设备列表的一项：设备、信号强度、连接状态 */
public class BleItem {
    private final BluetoothDevice device;
    private int rssi;
    private int status;

    public BleItem(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
