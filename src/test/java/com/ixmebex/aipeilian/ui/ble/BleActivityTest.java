/*
 * Drives one Bluetooth LE MIDI session through the UI. MainActivity's menu opens BleActivity, the
 * scan button lists the single advertised BlePiano, and an item click connects. A key press on the
 * Piano must then reach every MidiEventListener registered on the MidiDevice singleton. A link
 * drop from the device side must cause exactly one reconnect to the saved address, while a
 * disconnect from the button must clear that address and cause none. The listener is added to a
 * shared singleton, so tearDown removes it.
 */
package com.ixmebex.aipeilian.ui.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmebex.aipeilian.R;
import com.ixmebex.aipeilian.ui.MainActivity;
import com.soltevo.midicore.Constants;
import com.soltevo.midicore.MidiDevice;
import com.soltevo.midicore.MidiEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import jp.selronia.blemidi.util.BleUtils;
import standin.piano.BlePiano;
import standin.piano.Piano;

@RunWith(RobolectricTestRunner.class)
public class BleActivityTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private final List<int[]> events = new ArrayList<>();
    /**
     * Records each event as a pair of its code and its first parameter, or -1 when there are no
     * parameters, so the pair can be checked with assertArrayEquals.
     */
    private final MidiEventListener listener = (event, params) -> events.add(new int[]{event, params.length > 0 ? params[0] : -1});

    @After
    public void tearDown() {
        MidiDevice.getInstance().removeMidiEventListener(listener);
    }

    /**
     * Main-looper work is paused under Robolectric, so this runs the queued callbacks that the
     * connection and MIDI events post before anything is asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Inflates the row at adapter position 0 and reads the TextView with the given id; only the
     * first row is checked because the scan finds one device.
     */
    private static String text(ListView list, int id) {
        View item = list.getAdapter().getView(0, null, list);
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void scanConnectPlayReconnectDisconnect() {
        Application app = RuntimeEnvironment.getApplication();
        // The LE feature and the adapter's enabled state are set before the activity exists, so
        // BleActivity sees Bluetooth as available when it starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Piano piano = new Piano(Constants.DeviceClass.TOK);
        BlePiano blePiano = new BlePiano(piano, ADDRESS, "BLE Piano");
        MidiDevice.getInstance().addMidiEventListener(listener);

        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // BleActivity is built from the intent MainActivity actually started, which checks that
        // the menu item opens it.
        shadowOf(main).clickMenuItem(R.id.menu_ble);
        BleActivity ble = Robolectric.buildActivity(BleActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Button scan = ble.findViewById(R.id.btn_scan);
        // The first click starts scanning and switches the label to the stop text, the second
        // stops and restores it, and the third clears the list and rescans; a count of 1 shows
        // that rescanning does not add the device twice.
        scan.performClick();
        assertEquals(ble.getString(R.string.ble_stop_scan), scan.getText().toString());
        ListView list = ble.findViewById(R.id.lv_devices);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("BLE Piano", text(list, R.id.tv_name));
        assertEquals(ADDRESS, text(list, R.id.tv_address));
        assertEquals("-52 dBm", text(list, R.id.tv_rssi));
        scan.performClick(); // 停止扫描
        assertEquals(ble.getString(R.string.ble_scan), scan.getText().toString());
        scan.performClick(); // 清空列表后重新扫描
        assertEquals(1, list.getAdapter().getCount());

        // A row click connects; after idling, the state is 102, BleUtils has saved the address,
        // the row shows the connected status, and scanning has stopped, so the button again reads
        // scan.
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals(102, MidiDevice.getInstance().getConnectState());
        assertEquals(ADDRESS, BleUtils.getSavedConnectedAddress(app));
        assertEquals(ble.getString(R.string.ble_status_connected), text(list, R.id.tv_status));
        assertEquals(ble.getString(R.string.ble_scan), scan.getText().toString());

        events.clear();
        // Key 60 at velocity 100 must arrive as event code 7 with 60 as its first parameter;
        // events were cleared just before so that earlier events do not shift index 0.
        piano.pressKey(60, 100);
        idle();
        assertArrayEquals(new int[]{7, 60}, events.get(0));

        // 系统断开：重连一次已保存的地址
        blePiano.dropLink();
        idle();
        assertEquals(102, MidiDevice.getInstance().getConnectState());
        // Two GATT objects on the device mean one original connection plus exactly one reconnect
        // after the drop.
        assertEquals(2, shadowOf(blePiano.getDevice()).getBluetoothGatts().size());

        // 用户断开：不重连
        ble.findViewById(R.id.btn_disconnect).performClick();
        idle();
        assertEquals(100, MidiDevice.getInstance().getConnectState());
        assertNull(BleUtils.getSavedConnectedAddress(app));
        // The count is still two after the user disconnect, so no reconnect followed it, unlike
        // the drop above.
        assertEquals(2, shadowOf(blePiano.getDevice()).getBluetoothGatts().size());
        mainController.destroy();
    }
}
