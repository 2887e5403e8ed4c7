/*
 * Records a live session from a simulated USB piano through the MIDI recorder singleton, then
 * reads the file back and checks both tracks. The meta track holds a title, two controller resets,
 * a JSON device description and a tempo event; the user track holds the played notes and pedals.
 * Wall-clock windows around each action bound each recorded tick. Playback through the library
 * player must then yield the same events in order.
 */
package com.ixmebex.aipeilian.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.soltevo.midi_utils.MidiEvent;
import com.soltevo.midi_utils.MidiFile;
import com.soltevo.midi_utils.MidiPlayer;
import com.soltevo.midicore.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.piano.Piano;
import standin.piano.UsbPiano;

@RunWith(RobolectricTestRunner.class)
public class PianoMidiRecorderTest {
    final Piano piano = new Piano(Constants.DeviceClass.TOK);
    final File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "take.mid");

    /** Time windows (ms) in which each played event reached the recorder. */
    final List<long[]> windows = new ArrayList<>();

    /**
     * The window spans from just before the action to just after the main looper is drained, so
     * the recorder's timestamp for it falls inside; the sleep then spaces actions apart.
     */
    void play(Runnable r, long thenWaitMs) throws InterruptedException {
        long before = System.currentTimeMillis();
        r.run();
        shadowOf(Looper.getMainLooper()).idle();
        windows.add(new long[]{before, System.currentTimeMillis()});
        Thread.sleep(thenWaitMs);
    }

    @Test
    public void recordsKeysAndPedalsWithMetaTrack() throws Exception {
        UsbPiano.plugIn(RuntimeEnvironment.getApplication(), piano);
        shadowOf(Looper.getMainLooper()).idle();
        PianoMidiRecorder recorder = PianoMidiRecorder.getInstance();
        recorder.createRecorder(out.getPath());
        play(recorder::startRecorder, 0);
        play(() -> piano.pressKey(60, 100), 300);
        play(() -> piano.pedal(64, 127), 0);
        play(() -> piano.releaseKey(60), 300);
        play(() -> piano.pedal(64, 0), 0);
        play(() -> piano.pressKey(62, 80), 0);
        play(() -> recorder.stopRecorder(true), 0);

        MidiFile file = MidiFile.readFromFile(out.getPath());
        assertEquals(480, file.getTPQ());
        MidiEvent[] meta = file.getTrack(0);
        assertEquals("FF03Meta", text(meta[0]));
        assertArrayEquals(new byte[]{(byte) 0xB0, 0x78, 0}, meta[1].data);
        assertArrayEquals(new byte[]{(byte) 0xB0, 0x79, 0}, meta[2].data);
        // substring(4) drops the four hex characters that text() puts before the payload, leaving
        // the JSON string.
        JSONObject json = new JSONObject(text(meta[3]).substring(4));
        assertEquals(Constants.DeviceClass.TOK, json.getJSONObject("device").getInt("class"));
        assertEquals("unknown", json.getJSONObject("detail").getString("action"));
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x51, 0x07, (byte) 0xA1, 0x20}, meta[4].data);

        MidiEvent[] user = file.getTrack(1);
        assertEquals("FF03User", text(user[0]));
        List<String> notes = new ArrayList<>();
        for (int i = 1; i < user.length; i++) {
            notes.add(String.format("%02X%02X%02X", user[i].data[0], user[i].data[1], user[i].data[2]));
        }
        // the key still held at stop is released there
        assertEquals(List.of("903C64", "B0407F", "803C00", "B04000", "903E50", "803E00"), notes);
        // ticks follow the time since start: 480 TPQ at 120 bpm is 0.96 tick a millisecond
        long[] start = windows.get(0);
        for (int i = 1; i < user.length; i++) {
            long[] w = windows.get(i);
            // Ticks are bounded by the narrowest and widest spans from start to event. For
            // example, an event whose window opens 300 ms after the start window closed must have
            // at least (int)(300 * 0.96) - 1 = 287 ticks, with the -1 and +1 allowing for
            // rounding.
            assertTrue(user[i].tick >= (int) ((w[0] - start[1]) * 0.96) - 1);
            assertTrue(user[i].tick <= (int) ((w[1] - start[0]) * 0.96) + 1);
        }
        // The release of key 60 follows a 300 ms sleep after its press, so it cannot be earlier
        // than 300 * 0.96 = 288 ticks.
        assertTrue(user[3].tick >= 288);

        // the player reports the same notes in order, after the reset controllers of the meta track
        List<String> played = new ArrayList<>();
        MidiPlayer player = new MidiPlayer();
        assertTrue(player.initWithFilePath(out.getPath(), (sender, event, events) -> {
            played.add("E" + event);
            for (int i = 0; events != null && i < events.length; i++) {
                played.add(String.format("%02X%02X%02X", events[i].data[0], events[i].data[1], events[i].data[2]));
            }
        }));
        player.play();
        while (player.getState() == MidiPlayer.State.PLAYING) {
            player.process(1000L);
        }
        // Callbacks with code 2 are removed before comparing. The expected sequence is code 0, the
        // meta track's two controller resets, the six recorded notes, then code 3.
        played.removeIf("E2"::equals);
        notes.addAll(0, List.of("E0", "B07800", "B07900"));
        notes.add("E3");
        assertEquals(notes, played);
    }

    @Test
    public void stopWithoutReleaseSavesNothing() throws Exception {
        UsbPiano.plugIn(RuntimeEnvironment.getApplication(), piano);
        shadowOf(Looper.getMainLooper()).idle();
        PianoMidiRecorder recorder = PianoMidiRecorder.getInstance();
        recorder.createRecorder(out.getPath());
        recorder.startRecorder();
        play(() -> piano.pressKey(60, 100), 0);
        // Stopping with false while key 60 is still down must leave no file at the output path.
        recorder.stopRecorder(false);
        assertFalse(out.exists());
    }

    static String text(MidiEvent e) {
        // Renders the first two bytes as hex and the rest as text, so a title event becomes "FF03"
        // followed by its name.
        return String.format("%02X%02X", e.data[0], e.data[1]) + new String(e.data, 2, e.data.length - 2);
    }
}
