/*
 * Holds a message's bytes, timestamp and delta; the constructor clones the array, so the caller's
 * later changes to its buffer don't reach it.
 */
package com.soltevo.webmidi.midi.queue;

public class MidiData {
    private long timeStamp;
    private byte[] data;
    private long delta;

    public MidiData(byte[] data, long timeStamp, long delta) {
        this.timeStamp = timeStamp;
        this.data = data.clone();
        this.delta = delta;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public long getDelta() {
        return delta;
    }

    public byte[] getData() {
        return data;
    }
}
