/*
 * Tests WebMidiManager's rules at the edges. It covers how send timestamps become queue deltas and
 * how quickly a started manager forwards live and timed notes to a Piano. It also covers how the
 * parser decodes timestamps and splits packets, how device names are escaped into scripts, and how
 * WebMidiUtils forwards bytes. Tests that start a manager keep it in started, and the @After
 * method stops it.
 */
package com.soltevo.webmidi.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixmebex.aipeilian.app.App;
import com.soltevo.midicore.Constants;
import com.soltevo.midicore.DeviceInfo;
import com.soltevo.webmidi.midi.queue.DoubleBufferQueue;
import com.soltevo.webmidi.midi.queue.MidiData;
import com.soltevo.webmidi.midi.queue.MidiRunnable;

import org.junit.After;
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
        // Each delta is measured from the previous timestamp. 1000 starts at 0 and 1500 gives 500.
        // The jump of 3100 to 4600 restarts at 0, the step back to 4000 also gives 0, and 4100
        // gives 100.
        for (long t : new long[]{1000, 1500, 4600, 4000, 4100}) {
            page.send("{\"data\":[144,60,100],\"timestamp\":" + t + ",\"now\":0,\"outputPortIndex\":1}");
        }
        // Spaces inside the array are still parsed and give 100. The empty data array and the
        // broken JSON are dropped, which leaves six entries.
        page.send("{\"data\":[144, 60, 100],\"timestamp\":4200,\"now\":0,\"outputPortIndex\":1}"); // spaces
        page.send("{\"data\":[],\"timestamp\":4300,\"now\":0,\"outputPortIndex\":1}"); // no data
        page.send("{\"data\":[144,60,100],\"timestamp\":5000,"); // 坏 JSON
        DoubleBufferQueue queue = ((MidiRunnable) ReflectionHelpers.getField(manager, "midiDeviceRunnable")).getQueue();
        // swap moves what send wrote over to the read side, where it can be listed.
        queue.swap();
        List<Long> deltas = new ArrayList<>();
        for (MidiData data : queue.getReadList()) deltas.add(data.getDelta());
        assertEquals("[0, 500, 0, 0, 100, 100]", deltas.toString());
        // The last accepted timestamp is 4200, because the two later sends never entered the
        // queue.
        assertEquals(4200, queue.getLastTimeStamp());
        manager.stop();
    }

    /** Note-on times (ms) at a connected piano, for a started manager's page. */
    private final List<Long> noteTimes = new ArrayList<>();
    private WebMidiManager started;

    @After
    public void stop() {
        if (started != null) started.stop();
    }

    private WebMidiJavaScript startWithPiano() {
        // Records the wall-clock milliseconds of each note-on the piano receives. The list is
        // locked because another thread adds to it while the test thread reads it.
        Piano piano = new Piano(Constants.DeviceClass.TOK) {
            @Override
            public void onHostMessage(byte[] message) {
                if (message[0] == (byte) 0x90) {
                    synchronized (noteTimes) {
                        noteTimes.add(System.nanoTime() / 1000000);
                    }
                }
                super.onHostMessage(message);
            }
        };
        UsbPiano.plugIn(App.context(), piano);
        shadowOf(Looper.getMainLooper()).idle();
        started = new WebMidiManager(App.context());
        // The script sink discards everything, since only the piano side is checked.
        started.start(script -> { });
        return (WebMidiJavaScript) started.createJavascriptInterface();
    }

    private static String note(int key, long timestamp) {
        return "{\"data\":[144," + key + ",90],\"timestamp\":" + timestamp + ",\"now\":0,\"outputPortIndex\":1}";
    }

    private long[] waitForNotes(int count) throws InterruptedException {
        // Polls every 10 ms for about 5 s, then checks the count and copies the times under the
        // lock.
        for (int i = 0; i < 500 && noteTimes.size() < count; i++) Thread.sleep(10);
        synchronized (noteTimes) {
            assertEquals(count, noteTimes.size());
            return noteTimes.stream().mapToLong(Long::longValue).toArray();
        }
    }

    @Test
    public void liveNotesGoOutAtOnceAndTimedNotesKeepTheirGaps() throws Exception {
        WebMidiJavaScript page = startWithPiano();
        long start = System.nanoTime() / 1000000;
        long[] sentAt = new long[3];
        // Timestamps follow the real clock from 1000, so these notes are live. Their gaps at the
        // piano may not exceed 1.3 times the real gaps.
        for (int i = 0; i < 3; i++) { // played live: 150 ms, then 400 ms apart
            Thread.sleep(new long[]{0, 150, 400}[i]);
            sentAt[i] = System.nanoTime() / 1000000;
            page.send(note(60 + i, 1000 + sentAt[i] - start));
        }
        long last = 1000 + sentAt[2] - start;
        // These four are sent at once and ahead of time, so the manager itself must space them
        // out.
        for (long t : new long[]{50, 170, 410, 450}) page.send(note(70, last + t)); // timed: 120, 240, 40 apart
        long[] at = waitForNotes(7);
        for (int i = 1; i < 3; i++) {
            double ratio = (double) (at[i] - at[i - 1]) / (sentAt[i] - sentAt[i - 1]);
            assertTrue("live gap " + i + " ratio " + ratio, ratio < 1.3);
        }
        // The timed notes are at[3] to at[6]. From 50 to 450 their span should be 400 ms, and
        // between 340 and 500 ms is allowed.
        double span = (at[6] - at[3]) / 400.0;
        assertTrue("timed span ratio " + span, span > 0.85 && span < 1.25);
        // The gaps must keep their order: the 240 ms gap is longest, then 120, then 40.
        assertTrue(at[5] - at[4] > at[4] - at[3] && at[4] - at[3] > at[6] - at[5]);
    }

    @Test
    public void phrasesSentBackToBackAllReachThePiano() throws Exception {
        WebMidiJavaScript page = startWithPiano();
        // Each phrase of four notes spans 30 ms of timestamps, and the next phrase starts 60
        // later. The phrases are sent 80 ms apart in real time, and all 160 notes must still
        // arrive.
        for (int phrase = 0; phrase < 40; phrase++) {
            for (int i = 0; i < 4; i++) page.send(note(60 + i, 1000 + phrase * 60 + i * 10));
            Thread.sleep(80);
        }
        waitForNotes(160);
    }

    @Test
    public void parserTimestampWrapsAt8192AndPacketsSplitIntoWholeMessages() {
        List<Long> times = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        WebMidiParser.ParserListener listener = new WebMidiParser.ParserListener() {
            @Override
            public void onData(byte[] rawData, long fireTime) {
                times.add(fireTime);
                messages.add(WebMidiUtils.bytesToHexString(rawData));
            }
        };
        WebMidiParser.resetStatus();
        // The header's low six bits give the high part of the timestamp and the next byte's low
        // seven bits the low part: 0x3F × 128 + 0x40 = 8128.
        WebMidiParser.parse(new byte[]{(byte) 0xBF, (byte) 0xC0, (byte) 0x90, 60, 100}, listener); // 8128
        WebMidiParser.parse(new byte[]{(byte) 0x80, (byte) 0xE4, (byte) 0x90, 60, 0}, listener);   // 100: wrapped
        WebMidiParser.parse(new byte[]{(byte) 0x81, (byte) 0x80, (byte) 0xB0, 64, 127}, listener); // 128
        // fireTime is the distance from the previous timestamp, starting at 0. From 8128 to 100 it
        // wraps at 8192, giving 8192 − 8128 + 100 = 164, and then 128 − 100 = 28.
        assertEquals("[0, 164, 28]", times.toString());

        messages.clear();
        WebMidiParser.resetStatus();
        WebMidiParser.parse(bytes(0x81, 0x85, 0x90, 60, 100, 0x86, 0x90, 62, 100), listener); // two timed messages
        // A headerless packet holding two messages yields both of them.
        WebMidiParser.parse(bytes(0x90, 64, 100, 0x90, 64, 0), listener);                     // two untimed ones
        WebMidiParser.parse(bytes(0x81, 0x87, 0xF0, 0x00, 0x20), listener);
        WebMidiParser.parse(bytes(0x81, 0x2B, 0x69), listener);                              // continued, with a header
        WebMidiParser.parse(bytes(0x81, 0x88, 0xF7), listener);
        WebMidiParser.parse(bytes(0x81, 0x89, 0xF0, 0x7E), listener);                        // its end is lost
        WebMidiParser.parse(bytes(0x81, 0x8A, 0xC0, 5), listener);
        // The SysEx is rebuilt without the continuation's header or the trailing header and
        // timestamp, and the unfinished SysEx is absent.
        assertEquals("[903c64, 903e64, 904064, 904000, f000202b69f7, c005]", messages.toString());
    }

    @Test
    public void deviceNameWithQuoteStaysInsideTheScriptString() {
        Piano piano = new Piano(Constants.DeviceClass.TOK);
        // The piano's private static info gets a name with an apostrophe by reflection, before
        // plug-in so that the connection reads it.
        ReflectionHelpers.<DeviceInfo.StaticInfo>getField(piano, "staticInfo").deviceName = "Li's Piano";
        UsbPiano.plugIn(App.context(), piano);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = new ArrayList<>();
        started = new WebMidiManager(App.context());
        started.start(scripts::add);
        ((WebMidiJavaScript) started.createJavascriptInterface()).onready("{\"url\":\"file:///score.html\",\"options\":{}}");
        // Inside the single-quoted script argument, the apostrophe must appear escaped as \'.
        assertTrue(scripts.toString(), scripts.stream().anyMatch(s ->
                s.startsWith("_callback_addSource('1','{") && s.contains("\"manufacturer\":\"Li\\'s Piano\"")));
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
        // Every message, vendor SysEx or common, arrives at the piano unchanged and in the order
        // it was sent.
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
