package com.ixmebex.aipeilian.ui.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmebex.aipeilian.R;
import com.ixmebex.aipeilian.ui.MainActivity;
import com.soltevo.midicore.ble.BleMidiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.selronia.blemidi.util.BleUtils;
import standin.piano.BlePiano;
import standin.piano.Piano;

@RunWith(RobolectricTestRunner.class)
public class BleActivityTest {
    @Test
    public void scanConnectPlayReconnectDisconnect() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Piano piano = new Piano(0);
        BlePiano blePiano = new BlePiano(piano, "C0:FF:EE:00:00:01", "BLE Piano");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_ble);
        BleActivity ble = Robolectric.buildActivity(BleActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ble.findViewById(R.id.btn_scan).performClick();
        ListView list = ble.findViewById(R.id.lv_devices);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("BLE Piano", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_name)).getText().toString());

        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BleMidiManager.getInstance().isConnected());
        assertEquals("C0:FF:EE:00:00:01", BleUtils.getSavedConnectedAddress(app));
        assertEquals(ble.getString(R.string.ble_status_connected), ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_status)).getText().toString());

        piano.pressKey(60, 100);
        shadowOf(Looper.getMainLooper()).idle();

        blePiano.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BleMidiManager.getInstance().isConnected());
        assertEquals(2, shadowOf(blePiano.getDevice()).getBluetoothGatts().size());

        ble.findViewById(R.id.btn_disconnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BleMidiManager.getInstance().isConnected());
        assertNull(BleUtils.getSavedConnectedAddress(app));
        assertEquals(2, shadowOf(blePiano.getDevice()).getBluetoothGatts().size());
    }
}
