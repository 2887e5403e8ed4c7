/*
 * Drives Bluetooth LE MIDI discovery for the bound view through the BleMidiManager singleton.
 * tryScanBle initialises the manager and registers one listener before starting a scan. Found or
 * changed devices are stored by address in a synchronized, insertion-ordered map, and its full
 * value collection is pushed to the view, while scan state changes are posted to the UI thread.
 * connect stops scanning and drops any current link before connecting to the chosen address.
 */
package com.ixmebex.aipeilian.mvp.ble;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ixmebex.aipeilian.app.App;
import com.ixmebex.aipeilian.mvp.BasePresenter;
import com.ixmebex.aipeilian.ui.ble.BleItem;
import com.soltevo.midicore.ble.BleMidiManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.selronia.blemidi.listener.OnBleMidiDeviceEventListener;

/* ble连接策略: 不一次性连接多个ble设备，连接前先断开原先的连接 */

public final class BlePresenter extends BasePresenter<BleContract.View> implements BleContract.Presenter {

    final static String TAG = "BlePresenter";

    /**
     * Keyed by device address, so a repeat report replaces the entry while keeping its first-seen
     * position.
     */
    Map<String, BleItem> deviceMap = Collections.synchronizedMap(new LinkedHashMap<>());

    private BleMidiManager bleMidiManager = BleMidiManager.getInstance();

    @Override
    public boolean tryInitBle() {
        // Runs again on every tryScanBle, so the listener is set anew each time init succeeds.
        if (bleMidiManager != null && bleMidiManager.init()) {
            initEventListeners();
            return true;
        } else return false;
    }

    @Override
    public boolean tryScanBle() {
        if (!tryInitBle()) return false;
        // Scanning starts only if the manager allows it; otherwise false is returned and nothing
        // starts.
        if (bleMidiManager != null && bleMidiManager.canScanBle()) {
            bleMidiManager.startScan();
            return true;
        } else return false;
    }

    private void initEventListeners() {
        bleMidiManager.setOnBleMidiDeviceEventListener(new OnBleMidiDeviceEventListener() {
            @Override
            public void onDeviceFound(@NonNull BluetoothDevice device, int rssi) {
                Log.d(TAG, "onDeviceFound: " + device.getName());
                BleItem item = new BleItem(device);
                item.setRssi(rssi);
                deviceMap.put(device.getAddress(), item);

                updateDeviceView();
            }

            @Override
            public void onDeviceLost(@NonNull BluetoothDevice device) {
                Log.d(TAG, "onDeviceLost: " + device.getName());
                // The view is not refreshed here, so a lost device stays on screen until the next
                // update.
                deviceMap.remove(device.getAddress());

            }

            @Override
            public void onDeviceStatusChanged(@NonNull BluetoothDevice device, int status, int rssi) {
                Log.d(TAG, "onDeviceStatusChanged: " + device.getName() + status + rssi);
                // A fresh item replaces the stored one, so only the latest status and rssi are
                // kept.
                BleItem item = new BleItem(device);
                item.setStatus(status);
                item.setRssi(rssi);
                deviceMap.put(device.getAddress(), item);

                updateDeviceView();
            }

            @Override
            public void onMidiScanStatusChanged(boolean isScanning) {
                // Posted to the UI thread; any exception from getView or the view call is caught
                // and logged.
                App.runOnUiThread(() -> {
                    try {
                        getView().setScanState(isScanning);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "view detached now!");
                    }
                });
            }
        });
    }

    /**
     * Hands over the live values view of the synchronized map, not a copy, on whatever thread
     * calls; exceptions are only logged.
     */
    final void updateDeviceView() {
        try {
            getView().showDevices(deviceMap.values());
        } catch (Exception e) {
            Log.d(TAG, "view detached now!");
        }
    }

    @Override
    public void connect(BluetoothDevice device) {
        if (bleMidiManager != null) {
            // Stopping the scan and dropping the current link before connecting keeps only the
            // chosen device connecting.
            bleMidiManager.stopScan();
            bleMidiManager.disconnect();
            bleMidiManager.connect(device.getAddress());
        }
    }

    @Override
    public void disconnect() {
        if (bleMidiManager != null) {
            bleMidiManager.disconnect();
        }
    }

    @Override
    public void stopScan() {
        if (bleMidiManager != null) {
            bleMidiManager.stopScan();
        }
    }

    @Override
    public void clearDeviceList() {
        if (deviceMap != null && !deviceMap.isEmpty()) {
            deviceMap.clear();
        }

        // The view is refreshed even when the map was already empty.
        updateDeviceView();
    }
}
