/*
 * Tests the USB connection manager through MidiDevice's connection events, using Piano objects
 * plugged in over USB. The listener keeps the manager that reported an attach, each attached and
 * detached Connection, every incoming MIDI array and the connection the last array came from. With
 * that, tests can send back through the right connection. Each step that involves a device is
 * followed by idling the main looper, so that posted attach, detach and input callbacks are
 * delivered.
 */
package com.soltevo.midicore.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.soltevo.midicore.Constants;
import com.soltevo.midicore.MidiDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.selronia.driver.midi.device.MidiOutputDevice;
import jp.selronia.driver.midi.util.UsbMidiDriver;
import standin.piano.Piano;
import standin.piano.UsbPiano;

@RunWith(RobolectricTestRunner.class)
public class KshojUSBConnectionMgrTest {
    /**
     * A 0xA2 message for key 61 with value 2; after it is sent, the piano reports light 2 for that
     * key.
     */
    private static final byte[] LIGHT = {(byte) 0xA2, 61, 2};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Connection> attached = new ArrayList<>();
    private final List<Connection> detached = new ArrayList<>();
    private final List<byte[]> data = new ArrayList<>();
    private BaseConnectionMgr mgr;
    private Connection dataFrom;

    private final ConnectionEventListener listener = new ConnectionEventListener() {
        @Override
        public void onAttached(BaseConnectionMgr m, Connection con) {
            // mgr is only set here, so a test must see an attach before it uses mgr.
            mgr = m;
            attached.add(con);
        }

        @Override
        public void onDetached(BaseConnectionMgr m, Connection con) {
            detached.add(con);
        }

        @Override
        public void onMidiData(BaseConnectionMgr m, Connection con, byte[] bytes) {
            dataFrom = con;
            data.add(bytes);
        }
    };

    @Before
    public void setUp() {
        // The listener is registered before any piano is plugged in, so no attach callback is
        // missed.
        MidiDevice.getInstance().addConnectionEventListener(listener);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usbPianoIsValidatedConnectionCarryingMidiBothWays() {
        Piano piano = new Piano(Constants.DeviceClass.TOK);
        UsbPiano usb = UsbPiano.plugIn(app, piano);
        idle();
        Connection con = attached.get(0);
        assertTrue(con.isValidated());
        assertEquals(Constants.ConnectType.USB, con.getType());
        piano.pressKey(60, 100);
        idle();
        assertArrayEquals(new byte[]{(byte) 0x90, 60, 100}, data.get(data.size() - 1));
        con.sendMsg(LIGHT);
        // No idle is needed here: the light is already set when sendMsg returns.
        assertEquals(2, piano.getLight(61));

        data.clear();
        // While suspended, the key press does not reach the listener and the light message does
        // not reach the piano. After resume the earlier press is not replayed, so one new press
        // yields exactly one array.
        mgr.suspend();
        piano.pressKey(62, 100);
        con.sendMsg(new byte[]{(byte) 0xA2, 62, 1});
        idle();
        assertTrue(data.isEmpty());
        assertEquals(0, piano.getLight(62));
        mgr.resume();
        piano.pressKey(62, 100);
        idle();
        assertEquals(1, data.size());

        usb.unplug();
        idle();
        // Unplugging reports the same Connection object that was attached.
        assertSame(con, detached.get(0));
    }

    @Test
    public void sendMsgSendsVendorSysExWholeAndOtherBytesAsCommonMessages() {
        Piano piano = new Piano(Constants.DeviceClass.TOK);
        UsbPiano.plugIn(app, piano);
        idle();
        piano.clearReceived();
        byte[] vendor = {(byte) 0xF0, 0x00, 0x20, 0x2B, 0x69, 0x7F, 0x22, (byte) 0xF7};
        attached.get(0).sendMsg(vendor);
        // Non-vendor SysEx is cut into common messages. Its seven bytes go out as three pieces,
        // the first being F0 7E 7F, so four messages arrive together with the vendor one.
        attached.get(0).sendMsg(new byte[]{(byte) 0xF0, 0x7E, 0x7F, 0x06, 0x01, 0x00, (byte) 0xF7});
        List<byte[]> received = piano.received();
        assertArrayEquals(vendor, received.get(0));
        assertArrayEquals(new byte[]{(byte) 0xF0, 0x7E, 0x7F}, received.get(1));
        assertEquals(4, received.size());
    }

    @Test
    public void inputIsPairedWithTheOutputOfItsDevice() {
        Piano a = new Piano(Constants.DeviceClass.TOK);
        Piano b = new Piano(Constants.DeviceClass.TON);
        UsbPiano usbA = UsbPiano.plugIn(app, a);
        UsbPiano.plugIn(app, b);
        idle();
        assertEquals(2, attached.size());
        b.pressKey(61, 90);
        idle();
        // The connection that delivered b's key press is paired with b's output, so LIGHT lights
        // key 61 on b and not on a.
        Connection fromB = dataFrom;
        fromB.sendMsg(LIGHT);
        assertEquals(2, b.getLight(61));
        assertEquals(0, a.getLight(61));

        // A detach for an output device that no connection holds is ignored, and no detach event
        // follows.
        UsbMidiDriver driver = ReflectionHelpers.getField(mgr, "usbMidiDriver");
        driver.onMidiOutputDeviceDetached(new MidiOutputDevice(null, null, null)); // held by no connection
        assertTrue(detached.isEmpty());
        usbA.unplug();
        idle();
        assertEquals(1, detached.size());
        // Unplugging a removes a's connection only, not the one for b.
        assertNotSame(fromB, detached.get(0));
    }
}
