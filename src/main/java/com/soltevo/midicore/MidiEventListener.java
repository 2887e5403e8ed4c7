/*
 * Receives the event codes and parameter arrays that MidiDevice relays from native code.
 */
package com.soltevo.midicore;

public interface MidiEventListener {
    void onMidiEvent(int event, int[] params);
}
