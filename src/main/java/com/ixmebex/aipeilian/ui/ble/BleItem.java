package com.ixmebex.aipeilian.ui.ble;

import android.bluetooth.BluetoothDevice;

// SKELETON (compile only): issue 4 completes it
public class BleItem {
    private final BluetoothDevice device;
    private int rssi;
    private int status;

    public BleItem(BluetoothDevice device) {
        this.device = device;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
