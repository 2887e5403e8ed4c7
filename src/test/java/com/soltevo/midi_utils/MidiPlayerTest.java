/*
 * Tests MidiPlayer on the two-note file written by MidiFileTest and records every listener
 * callback as one text line in log. init must run first in each test, because it loads the file
 * and installs that callback. play, seek, setTempo, pause and process then drive the clock, and
 * the tests compare the log and the reported times.
 */
package com.soltevo.midi_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MidiPlayerTest {
    final List<String> log = new ArrayList<>();
    final MidiPlayer player = new MidiPlayer();

    /**
     * Each log entry is the event number, then one item per message: its first two data bytes in
     * hex and its tick. A note-on 0x90 0x3C at tick 0 reads "903c@0", and a null events array logs
     * the number alone.
     */
    void init() throws Exception {
        assertTrue(player.initWithFilePath(MidiFileTest.writeTwoNotes().getPath(), (sender, event, events) -> {
            StringBuilder s = new StringBuilder(String.valueOf(event));
            for (int i = 0; events != null && i < events.length; i++) {
                s.append(String.format(" %02x%02x@%d", events[i].data[0], events[i].data[1], events[i].tick));
            }
            log.add(s.toString());
        }));
    }

    @Test
    public void playsNotesInOrderThenStops() throws Exception {
        init();
        // The messages reach tick 1440, and at this tempo that is 1.5 s.
        assertEquals(1.5, player.getDuration(), 1e-9);
        player.play();
        // process is called until the state leaves PLAYING. The final "3" is logged as playback
        // ends, and after that the current time reads 0.
        while (player.getState() == MidiPlayer.State.PLAYING) {
            player.process(250L);
        }
        assertEquals(List.of("0", "2 903c@0", "2 803c@480", "2", "2 9040@960", "2", "2 8040@1440", "3"), log);
        assertEquals(0.0, player.getCurrentTime(), 0);
    }

    @Test
    public void seekAndTempoMoveTheClock() throws Exception {
        init();
        player.play();
        player.seek(1000L);
        assertEquals(1.0, player.getCurrentTime(), 1e-9);
        // Halving the tempo doubles every time: the position at 1.0 s becomes 2.0 s, and the 1.5 s
        // duration becomes 3.0 s.
        assertEquals(0, player.setTempo(60, 4));
        assertEquals(2.0, player.getCurrentTime(), 1e-9);
        assertEquals(3.0, player.getDuration(), 1e-9);
        player.process(0.9);
        player.pause();
        // While paused, process(5.0) logs nothing. The note-off at 3.0 s is only logged after play
        // and process(0.2) carry the clock past it.
        player.process(5.0);
        player.play();
        player.process(0.2);
        assertEquals(List.of("0", "4", "5", "2 9040@960", "1", "0", "2 8040@1440", "3"), log);
        // This call leaves the duration at 3.0 s.
        player.setTempo(120, 8);
        assertEquals(3.0, player.getDuration(), 1e-9);
    }
}
