/*
 * Round-trips a MidiFile through disk. writeTwoNotes builds a two-track file by appending events
 * out of tick order, saves it to a temp file, releases it and returns the file. The test reads the
 * saved bytes back and checks the TPQ, the track and event counts, and that track 1 comes back
 * ordered by tick. A truncated header, non-MIDI bytes and a missing path each give null.
 */
package com.soltevo.midi_utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MidiFileTest {
    /** Tempo 120 on track 0; on track 1 note 60 from tick 0 to 480, note 64 from 960 to 1440 (TPQ 480). */
    static File writeTwoNotes() throws Exception {
        MidiFile file = MidiFile.createEmptyFileForWrite();
        file.setTPQ(480);
        file.appendEvent(event(0, 0, 0xFF, 0x51, 0x07, 0xA1, 0x20));
        // Note events are appended at ticks 960, 0, 1440 and 480, so the read-back check shows the
        // saved track is ordered by tick.
        file.appendEvent(event(1, 960, 0x90, 64, 90));
        file.appendEvent(event(1, 0, 0x90, 60, 100));
        file.appendEvent(event(1, 1440, 0x80, 64, 0));
        file.appendEvent(event(1, 480, 0x80, 60, 0));
        File out = File.createTempFile("two", ".mid");
        // save returns 0 for a successful write, which the read-back test depends on.
        assertEquals(0, file.save(out.getPath()));
        file.release();
        return out;
    }

    /**
     * Creates an event whose size is the number of data bytes, on the given track and tick, then
     * pushes the bytes into it.
     */
    static MidiEvent event(int track, int tick, int... data) {
        MidiEvent e = new MidiEvent(data.length, track, tick);
        e.push(data);
        return e;
    }

    @Test
    public void savedFileReadsBackFromBytes() throws Exception {
        MidiFile file = MidiFile.readFromData(Files.readAllBytes(writeTwoNotes().toPath()));
        assertEquals(480, file.getTPQ());
        assertEquals(2, file.getTrackNumber());
        assertEquals(5, file.getAllEventsCount());
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x51, 0x07, (byte) 0xA1, 0x20}, file.getTrack(0)[0].data);
        MidiEvent[] notes = file.getTrack(1);
        int[] ticks = {0, 480, 960, 1440};
        for (int i = 0; i < 4; i++) {
            assertEquals(ticks[i], notes[i].tick);
            assertEquals(1, notes[i].track);
        }
        // Index 2 holds tick 960, the note-on for 64 at velocity 90 that was appended first, so
        // events were sorted rather than kept in append order.
        assertArrayEquals(new byte[]{(byte) 0x90, 64, 90}, notes[2].data);
    }

    @Test
    public void badDataOrPathGivesNull() {
        // Six bytes of a header, plain text and a path that does not exist all yield null rather
        // than an exception.
        assertNull(MidiFile.readFromData(new byte[]{'M', 'T', 'h', 'd', 0, 0}));
        assertNull(MidiFile.readFromData("not midi at all".getBytes()));
        assertNull(MidiFile.readFromFile("/nonexistent/x.mid"));
    }
}
