/*
 * Callback that receives the sending MidiPlayer, an int event code and the related MIDI events.
 */
package com.soltevo.midi_utils;

public interface MidiPlayerEventListener {
    void onEvent(MidiPlayer sender, int event, MidiEvent[] midiEvents);
}
