package com.soltevo.webmidi.midi;

import static org.junit.Assert.assertEquals;

import com.ixmebex.aipeilian.app.App;
import com.soltevo.webmidi.midi.queue.DoubleBufferQueue;
import com.soltevo.webmidi.midi.queue.MidiData;
import com.soltevo.webmidi.midi.queue.MidiRunnable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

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
}
