/*
 * Robolectric tests that drive a simulated USB piano through the app's device manager and check
 * what the user and the app see: toasts, EventBus events, a reconnect dialog, key presses passed
 * to a MidiEventListener, and the bytes the piano receives. Where the dialog or lifecycle matters,
 * a test builds MainActivity before plugging in the piano. Tests drain the main looper before
 * asserting because connection work runs as posted messages.
 */
package com.ixmebex.aipeilian.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ixmebex.aipeilian.R;
import com.ixmebex.aipeilian.ui.MainActivity;
import com.soltevo.midicore.Constants;
import com.soltevo.midicore.MidiDevice;
import com.soltevo.midicore.MidiEventListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.piano.Piano;
import standin.piano.UsbPiano;

@RunWith(RobolectricTestRunner.class)
public class MidiDeviceMgrTest {
    /**
     * Expected outgoing messages, compared byte for byte with the piano's received list.
     */
    private static final byte[] LIGHT_60_RED = {(byte) 0xA2, 60, 1};
    private static final byte[] RESET_TONE = {(byte) 0xF0, 0, 0x20, 0x2B, 0x69, 0x7F, 33, (byte) 0xF7};
    private static final byte[] QUERY_KEYBOARD_INFO = {(byte) 0xF0, 0, 0x20, 0x2B, 0x69, 0x1D, 1, (byte) 0xF7};
    private static final byte[] QUERY_SHUTDOWN_TIME = {(byte) 0xF0, 0, 0x20, 0x2B, 0x69, 0x2B, 0, (byte) 0xF7};
    private static final byte[] ALL_LIGHTS_OFF = {(byte) 0xF0, 0, 0x20, 0x2B, 0x69, 0x16, 2, 0, 0, (byte) 0xF7};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> posted = new ArrayList<>();
    private final List<int[]> keys = new ArrayList<>();
    /**
     * Keeps only the parameters of key-press events, so keys.size() counts the presses that
     * reached listeners.
     */
    private final MidiEventListener listener = (event, params) -> {
        if (event == Constants.Event.PRESS_KEY) {
            keys.add(params);
        }
    };

    /**
     * Subscribes to every posted type and stores only its class, so tests can check for an event
     * kind with contains().
     */
    @Subscribe
    public void onEvent(Object event) {
        posted.add(event.getClass());
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        MidiDevice.getInstance().addMidiEventListener(listener);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectedAndDisconnectedPianoIsReported() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MidiDevice.getInstance().turnOnLight(60, Constants.LightColor.RED);
        Piano piano = new Piano(Constants.DeviceClass.TOK);
        UsbPiano usb = UsbPiano.plugIn(app, piano);
        idle();
        assertTrue(MidiDeviceMgr.isConnected());
        assertEquals(app.getString(R.string.piano_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(posted.contains(MidiDeviceEvent.Connected.class));
        List<byte[]> received = piano.received();
        // Fixed positions pin the order: the light requested before the piano was plugged in must
        // be the third message sent and the tone reset the fourth, while the two queries may come
        // anywhere.
        assertArrayEquals(LIGHT_60_RED, received.get(2));
        assertArrayEquals(RESET_TONE, received.get(3));
        assertTrue(received.stream().anyMatch(m -> Arrays.equals(m, QUERY_KEYBOARD_INFO)));
        assertTrue(received.stream().anyMatch(m -> Arrays.equals(m, QUERY_SHUTDOWN_TIME)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the main page got the connect broadcast

        piano.pressKey(64, 100);
        idle();
        assertArrayEquals(new int[]{64, 100}, keys.get(0));

        // Cleared so the next check sees only events caused by finishing the adjustment.
        posted.clear();
        piano.finishAdjust();
        idle();
        assertTrue(posted.contains(MidiDeviceEvent.AdjustFinished.class));

        usb.unplug();
        idle();
        assertEquals(app.getString(R.string.piano_unconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(posted.contains(MidiDeviceEvent.DisConnected.class));
        main.destroy();
    }

    @Test
    public void silentPianoLeavesReconnectDialogAfterFiveSeconds() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        UsbPiano.plugIn(app, new Piano(Constants.DeviceClass.TOK).answering(false));
        // Four seconds without an answer must show no dialog; one more second, five in total, must
        // show it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        main.destroy();
    }

    @Test
    public void otherVendorIsNotValidatedAndGetsNoToast() {
        Piano piano = new Piano(Constants.DeviceClass.TOK);
        // Vendor id 0x1234 replaces the default one, and such a device gets no validation, no
        // messages and no toast.
        UsbPiano.plugIn(app, piano, 0x1234);
        idle();
        assertFalse(MidiDeviceMgr.isValidated());
        assertTrue(piano.received().isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void backgroundTurnsLightsOffAndSuspendsAfterThreeSeconds() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        Piano piano = new Piano(Constants.DeviceClass.TOK);
        UsbPiano.plugIn(app, piano);
        idle();
        piano.clearReceived();

        activity.pause().stop();
        // Lights-off is sent at once on stop, before any delay runs.
        assertArrayEquals(ALL_LIGHTS_OFF, piano.received().get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Coming back after two seconds, under the three-second suspend delay, must cancel the
        // suspend: two seconds later the device is still active and a key press arrives.
        activity.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(MidiDevice.getInstance().isPause());
        piano.pressKey(60, 90);
        idle();
        assertEquals(1, keys.size());

        activity.pause().stop();
        // Staying stopped for three seconds suspends the device, so the next press does not reach
        // the listener and the count stays at one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(MidiDevice.getInstance().isPause());
        piano.pressKey(62, 90);
        idle();
        assertEquals(1, keys.size());
        activity.destroy();
    }
}
