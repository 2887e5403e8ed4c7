package jp.selronia.driver.midi.listener;

import jp.selronia.driver.midi.device.MidiInputDevice;

// SKELETON (compile only): issue 3
public interface OnMidiInputEventListener {
    void onMidiData(MidiInputDevice sender, int cable, byte[] data);
}
