package jp.selronia.blemidi.listener;

import jp.selronia.blemidi.device.MidiInputDevice;

/**
 * BLE MIDI data listener
 *
 */
public interface OnBleMidiDataListener {

    /**
     * on MIDI data received
     *
     * @param device MIDI input device
     * @param midiData received data
     */
    void onMidiData(MidiInputDevice device, byte[] midiData);
}
