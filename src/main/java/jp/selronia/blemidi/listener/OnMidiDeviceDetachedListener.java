package jp.selronia.blemidi.listener;

import android.support.annotation.NonNull;

import jp.selronia.blemidi.device.MidiInputDevice;
import jp.selronia.blemidi.device.MidiOutputDevice;

/**
 * MIDI device detached listener
 *
 */
public interface OnMidiDeviceDetachedListener {

    /**
     * notify the MIDI input device detached
     *
     * @param midiInputDevice MidiInputDevice
     * @param isRemote        remote clossed
     */
    void onMidiInputDeviceDetached(@NonNull MidiInputDevice midiInputDevice, boolean isRemote);

    /**
     * notify the MIDI output device detached
     *
     * @param midiOutputDevice MidiOutputDevice
     * @param isRemote         remote clossed
     */
    void onMidiOutputDeviceDetached(@NonNull MidiOutputDevice midiOutputDevice, boolean isRemote);

    /**
     * notify Ble device disconnected
     *
     * @param deviceAddress  hardware(MAC) address
     * @param tryToReconnect whether to try to reconnect
     */
    void onMidiDeviceDisconnect(String deviceAddress, boolean tryToReconnect);
}
