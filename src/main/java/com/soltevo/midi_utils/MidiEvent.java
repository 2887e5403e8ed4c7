/*
 * Holds one MIDI event's raw bytes together with its track and tick; the push methods fill the
 * bytes in order through a private write cursor.
 */
package com.soltevo.midi_utils;

public final class MidiEvent {
    public byte[] data = null;
    public int track = 0;
    public int tick = 0;

    private int cursor = 0;

    public MidiEvent() {
    }

    public MidiEvent(int size, int track, int tick) {
        this.data = new byte[size];
        this.track = track;
        this.tick = tick;
    }

    /**
     * Each int is cut to its low byte and written at the cursor. Writing stops quietly once data
     * is full, e.g. pushing 4 values into a 3-byte event keeps the first 3. When data is null, as
     * after the no-argument constructor, nothing is written.
     */
    public void push(int... args) {
        if (data == null || cursor >= data.length) {
            return;
        }

        int i = 0;
        for (; i < args.length; ++i) {
            data[cursor] = (byte) args[i];
            ++cursor;
            if (cursor >= data.length) {
                return;
            }
        }
    }

    /**
     * Writes the low byte of each char, so only characters up to 0xFF keep their value; the same
     * full-buffer rule applies.
     */
    public void push(String str) {
        if (str == null || data == null || cursor >= data.length) {
            return;
        }

        for (int i = 0; i < str.length(); ++i) {
            data[cursor] = (byte) str.charAt(i);
            ++cursor;
            if (cursor >= data.length) {
                return;
            }
        }
    }

    /**
     * Prints the hash code, track, tick and each byte as two hex digits; data must not be null.
     */
    public void dump() {
        System.out.format("-----------| %d |-----------\n", this.hashCode());
        System.out.println("track: " + track);
        System.out.println("tick:  " + tick);
        System.out.print("data:  ");
        for (int i = 0; i < data.length; ++i) {
            System.out.format("%02x ", data[i]);
        }
        System.out.println();
    }
}
