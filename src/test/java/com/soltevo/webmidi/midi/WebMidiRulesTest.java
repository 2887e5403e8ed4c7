package com.soltevo.webmidi.midi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixmebex.aipeilian.app.App;
import com.soltevo.midicore.Constants;
import com.soltevo.webmidi.midi.queue.DoubleBufferQueue;
import com.soltevo.webmidi.midi.queue.MidiData;
import com.soltevo.webmidi.midi.queue.MidiRunnable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.piano.Piano;
import standin.piano.UsbPiano;

@RunWith(RobolectricTestRunner.class)
public class WebMidiRulesTest {
    @Test
    public void queueTimingRestartsAfterGapOrBackwardsAndBadJsonIgnored() {
        WebMidiManager manager = new WebMidiManager(App.context()); // not started: the queue is not drained
        WebMidiJavaScript page = (WebMidiJavaScript) manager.createJavascriptInterface();
        for (long t : new long[]{1000, 1500, 4600, 4000, 4100}) {
            page.send("{\"data\":[144,60,100],\"timestamp\":" + t + ",\"now\":0,\"outputPortIndex\":1}");
        }
        page.send("{\"data\":[144,60,100],\"timestamp\":5000,"); // 坏 JSON
        DoubleBufferQueue queue = ((MidiRunnable) ReflectionHelpers.getField(manager, "midiDeviceRunnable")).getQueue();
        queue.swap();
        List<Long> deltas = new ArrayList<>();
        for (MidiData data : queue.getReadList()) deltas.add(data.getDelta());
        assertEquals("[0, 500, 0, 0, 100]", deltas.toString());
        assertEquals(4100, queue.getLastTimeStamp());
        manager.stop();
    }

    @Test
    public void parserTimestampWrapsAt8192() {
        List<Long> times = new ArrayList<>();
        WebMidiParser.ParserListener listener = new WebMidiParser.ParserListener() {
            @Override
            public void onData(byte[] rawData, long fireTime) {
                times.add(fireTime);
            }
        };
        WebMidiParser.resetStatus();
        WebMidiParser.parse(new byte[]{(byte) 0xBF, (byte) 0xC0, (byte) 0x90, 60, 100}, listener); // 8128
        WebMidiParser.parse(new byte[]{(byte) 0x80, (byte) 0xE4, (byte) 0x90, 60, 0}, listener);   // 100: wrapped
        WebMidiParser.parse(new byte[]{(byte) 0x81, (byte) 0x80, (byte) 0xB0, 64, 127}, listener); // 128
        assertEquals("[0, 164, 28]", times.toString());
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void utilsRouteSysexCommandsAndNoteMessagesToThePiano() {
        Piano piano = new Piano(Constants.DeviceClass.TOK);
        UsbPiano.plugIn(App.context(), piano);
        shadowOf(Looper.getMainLooper()).idle();
        piano.clearReceived();
        WebMidiUtils.sendMidiSystemExclusive(bytes(0xF0, 0, 0x20, 0x2B, 0x69, 0x16, 0x02, 5, 0xF7)); // 全部灯
        WebMidiUtils.sendMidiSystemExclusive(bytes(0xF0, 0, 0x20, 0x2B, 0x69, 0x09, 0x01, 80, 0xF7)); // MIDI 音量
        WebMidiUtils.sendMidiSystemCommonMessage(bytes(0xA2, 60, 0));
        WebMidiUtils.sendMidiSystemCommonMessage(bytes(0x90, 62, 40));
        WebMidiUtils.sendMidiSystemExclusive(bytes(0xF0, 0, 0x20, 0x2B, 0x69, 0, 1, 0x55, 0x79, 0xF7)); // 断开
        StringBuilder sent = new StringBuilder();
        for (byte[] message : piano.received()) sent.append(WebMidiUtils.bytesToHexString(message)).append(' ');
        assertEquals("f000202b69160205f7 f000202b69090150f7 a23c00 903e28 f000202b6900015579f7 ", sent.toString());
    }
}
