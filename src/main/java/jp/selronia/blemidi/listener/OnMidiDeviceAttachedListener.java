package jp.selronia.blemidi.listener;

import android.support.annotation.NonNull;

import jp.selronia.blemidi.device.MidiInputDevice;
import jp.selronia.blemidi.device.MidiOutputDevice;

/**
 * MIDI device attached listener
 *
 */
public interface OnMidiDeviceAttachedListener {

    /**
     * notify the MIDI input device attached
     *
     * @param midiInputDevice MidiInputDevice
     */
    void onMidiInputDeviceAttached(@NonNull MidiInputDevice midiInputDevice);

    /**
     * notify the MIDI output device attached
     *
     * @param midiOutputDevice MidiOutputDevice
     */
    void onMidiOutputDeviceAttached(@NonNull MidiOutputDevice midiOutputDevice);
}
