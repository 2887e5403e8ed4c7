// Stand-in for the outside USB MIDI driver library (jp.selronia.driver.midi): receives the MIDI
// messages read from a USB-MIDI input endpoint.
package jp.selronia.driver.midi.listener;

import jp.selronia.driver.midi.device.MidiInputDevice;

public interface OnMidiInputEventListener {
    /**
     * One complete MIDI message (a SysEx arrives whole, F0..F7), on the main thread.
     */
    void onMidiData(MidiInputDevice sender, int cable, byte[] data);
}
