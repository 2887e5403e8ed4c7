/*
 * Exercises BleMidiManager's reconnect rules against a BlePiano under Robolectric. Before each
 * test, the LE feature and the adapter are switched on and the piano is created in range. The
 * manager then connects to it and reaches connect state 102. links counts the GATT connections
 * opened to the device, so each reconnect attempt raises it by one.
 */
package com.soltevo.midicore.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.soltevo.midicore.Constants;
import com.soltevo.midicore.MidiDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.util.ReflectionHelpers;

import jp.selronia.blemidi.listener.OnMidiDeviceDetachedListener;
import jp.selronia.blemidi.util.BleUtils;
import standin.piano.BlePiano;
import standin.piano.Piano;

@RunWith(RobolectricTestRunner.class)
public class BleMidiManagerTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:02";
    private final Application app = RuntimeEnvironment.getApplication();
    private BlePiano piano;
    private BleMidiManager manager;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int links() {
        return shadowOf(piano.getDevice()).getBluetoothGatts().size();
    }

    @Before
    public void connectPiano() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        piano = new BlePiano(new Piano(Constants.DeviceClass.TOK), ADDRESS, "BLE Piano");
        manager = BleMidiManager.getInstance();
        manager.init();
        manager.connect(ADDRESS);
        idle();
        assertEquals(102, MidiDevice.getInstance().getConnectState());
    }

    @Test
    public void systemDropReconnectsOnceOnly() {
        // Leaving range triggers one reconnect attempt, which is the second link.
        piano.setInRange(false);
        idle();
        assertEquals(2, links());
        // The detached listener is reached by reflection through the central provider, so the
        // failed attempt itself can be reported as a system drop.
        OnMidiDeviceDetachedListener detached = ReflectionHelpers.getField(
                ReflectionHelpers.getField(manager, "bleMidiCentralProvider"), "midiDeviceDetachedListener");
        detached.onMidiDeviceDisconnect(ADDRESS, true); // the failed attempt reported as a system drop
        idle();
        piano.setInRange(true);
        idle();
        // No further link opens even when the piano comes back, yet the saved address is kept.
        assertEquals(2, links());
        assertFalse(manager.isConnected());
        assertEquals(ADDRESS, BleUtils.getSavedConnectedAddress(app));
    }

    @Test
    public void writeErrorDisconnectsWithoutReconnect() {
        piano.failWrites();
        // A failing write ends the connection with state 100 and clears the saved address, and no
        // second link is opened.
        manager.sendMsg(new byte[]{(byte) 0xA2, 60, 1});
        idle();
        assertFalse(manager.isConnected());
        assertEquals(100, MidiDevice.getInstance().getConnectState());
        assertNull(BleUtils.getSavedConnectedAddress(app));
        assertEquals(1, links());
    }
}
