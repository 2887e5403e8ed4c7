/*
 * Defines the contract between the Bluetooth LE MIDI device view and its presenter: the view
 * receives the scan state and the current device collection, while the presenter offers init,
 * scan, connect, disconnect and list clearing.
 */
package com.ixmebex.aipeilian.mvp.ble;

import android.bluetooth.BluetoothDevice;

import com.ixmebex.aipeilian.mvp.BaseMvp;
import com.ixmebex.aipeilian.ui.ble.BleItem;

import java.util.Collection;

public interface BleContract {

    interface Presenter extends BaseMvp.Presenter<BleContract.View> {

        boolean tryInitBle();

        boolean tryScanBle();

        void clearDeviceList();

        void connect(BluetoothDevice device);

        void disconnect();

        void stopScan();
    }

    interface View extends BaseMvp.View {

        void setScanState(boolean state);

        void showDevices(Collection<BleItem> bleItems);
    }
}
