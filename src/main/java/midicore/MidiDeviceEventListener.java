/*
 * Callbacks for raw incoming MIDI bytes and for device attach and detach.
 */
package midicore;

/* BLE 连接层向设备核心报告的事件 */
public interface MidiDeviceEventListener {
    void onMidiData(byte[] data);

    void onAttached();

    void onDetached();
}
