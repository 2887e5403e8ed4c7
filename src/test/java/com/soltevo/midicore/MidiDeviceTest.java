/*
 * Drives the MidiDevice singleton against a Piano plugged in over USB, checking traffic in both
 * directions. Commands issued through MidiDevice must reach the wire as the expected bytes and
 * change the piano's state. The piano's replies must then show up in MidiDevice's getters and as
 * listener events. The main looper is idled after plugging in and after each batch, so that the
 * connection and the reply handling posted there are run.
 */
package com.soltevo.midicore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.piano.Piano;
import standin.piano.UsbPiano;

@RunWith(RobolectricTestRunner.class)
public class MidiDeviceTest {
    private final MidiDevice device = MidiDevice.getInstance();
    private final List<int[]> events = new ArrayList<>();
    /**
     * Flattens each callback into one array, with the event code first and its parameters after
     * it.
     */
    private final MidiEventListener listener = (event, params) -> {
        int[] e = new int[params.length + 1];
        e[0] = event;
        System.arraycopy(params, 0, e, 1, params.length);
        events.add(e);
    };

    /**
     * Builds a vendor SysEx: 0xF0, a zero byte left at index 1, the three header bytes, the data,
     * then 0xF7. The array is therefore six bytes longer than data.
     */
    private static byte[] sysex(int... data) {
        byte[] m = new byte[data.length + 6];
        m[0] = (byte) 0xF0;
        m[2] = 0x20;
        m[3] = 0x2B;
        m[4] = 0x69;
        for (int i = 0; i < data.length; i++) {
            m[5 + i] = (byte) data[i];
        }
        m[m.length - 1] = (byte) 0xF7;
        return m;
    }

    @Test
    public void commandsGoOnTheWireAndAnswersReachGettersAndEvents() {
        Piano piano = new Piano(Constants.DeviceClass.TON).adjustable(true);
        UsbPiano.plugIn(RuntimeEnvironment.getApplication(), piano);
        shadowOf(Looper.getMainLooper()).idle();
        device.addMidiEventListener(listener);
        // Clearing here leaves only the commands below, so wire.get(0) is the first of them.
        piano.clearReceived();

        device.turnOnLight(60, Constants.LightColor.BLUE);
        device.pressPedal(Constants.Pedal.RIGHT);
        device.setToneVolume(Constants.PianoTone.LEFT, 90);
        device.setAutoShutdownTime(Constants.AutoShutdownTime.ONE_HOUR);
        device.queryDevFeatureInfo();
        device.setSensibilityMode(Constants.SensibilityMode.HIGH);
        device.startAdjustLite();
        shadowOf(Looper.getMainLooper()).idle();
        List<byte[]> wire = piano.received();
        // BLUE goes out as colour byte 2 in a 0xA2 message, and the right pedal becomes controller
        // 64 at value 127.
        assertArrayEquals(new byte[]{(byte) 0xA2, 60, 2}, wire.get(0));
        assertArrayEquals(new byte[]{(byte) 0xB0, 64, 127}, wire.get(1));
        assertArrayEquals(sysex(0x7F, Constants.Command.SET_TONE_VOLUME, 2, 90), wire.get(2));
        // Only the first four outgoing messages are checked. ONE_HOUR is sent as value 2 after
        // 0x15 0x00.
        assertArrayEquals(sysex(0x15, 0x00, 2), wire.get(3));
        assertEquals(Constants.LightColor.BLUE, piano.getLight(60));
        assertEquals(Constants.SensibilityMode.HIGH.value, piano.getSensibilityMode());

        // Events follow the order of the calls: first the auto-shutdown reply with type 2, then
        // the feature info reply reporting 88 keys.
        assertEquals(2, device.getDevAutoShutdownTimeType());
        assertArrayEquals(new int[]{Constants.Event.GET_DEV_AUTO_SHUTDOWN_TIME, 2}, events.get(0));
        DeviceInfo.FeatureInfo feature = new DeviceInfo.FeatureInfo();
        assertTrue(device.getDevFeatureInfo(feature));
        assertEquals(88, feature.keyCount);
        assertEquals(Constants.Event.GET_DEV_FEATURE_INFO, events.get(1)[0]);
        assertEquals(Constants.SensibilityMode.HIGH.value, device.getSensibilityMode());
        DeviceInfo.StaticInfo info = new DeviceInfo.StaticInfo();
        assertTrue(device.getDevStaticInfo(info));
        assertEquals(Constants.DeviceClass.TON, info.deviceClass);
        assertTrue(device.isAdjustType());
        // Adjustment has been started but does not count as finished until the piano reports it.
        assertFalse(device.getAdjustState());

        // Events from the first phase are cleared, so the indexes below count from the adjustment
        // finish.
        events.clear();
        piano.finishAdjust();
        piano.pressKey(60, 80);
        piano.releaseKey(60);
        piano.pedal(Constants.Pedal.RIGHT, 127);
        piano.pedal(Constants.Pedal.RIGHT, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(device.getAdjustState());
        assertArrayEquals(new int[]{Constants.Event.ADJUST_LITE_FINISHED}, events.get(0));
        assertArrayEquals(new int[]{Constants.Event.PRESS_KEY, 60, 80}, events.get(1));
        // A release is reported with velocity 0, and pedal changes carry controller 64 with the
        // value sent.
        assertArrayEquals(new int[]{Constants.Event.RELEASE_KEY, 60, 0}, events.get(2));
        assertArrayEquals(new int[]{Constants.Event.PRESS_PEDAL, 64, 127}, events.get(3));
        assertArrayEquals(new int[]{Constants.Event.RELEASE_PEDAL, 64, 0}, events.get(4));
    }
}
