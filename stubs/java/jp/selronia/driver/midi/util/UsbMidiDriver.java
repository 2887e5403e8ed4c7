package jp.selronia.driver.midi.util;

import android.content.Context;

import jp.selronia.driver.midi.device.MidiInputDevice;
import jp.selronia.driver.midi.device.MidiOutputDevice;
import jp.selronia.driver.midi.listener.OnMidiInputEventListener;

// SKELETON (compile only): issue 3 writes the USB MIDI driver stand-in
public abstract class UsbMidiDriver implements OnMidiInputEventListener {
    public UsbMidiDriver(Context context) {
    }

    public abstract void onMidiInputDeviceAttached(MidiInputDevice midiInputDevice);

    public abstract void onMidiOutputDeviceAttached(MidiOutputDevice midiOutputDevice);

    public abstract void onMidiInputDeviceDetached(MidiInputDevice midiInputDevice);

    public abstract void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice);

    public void open() {
    }

    public void close() {
    }

    public void suspend() {
    }

    public void resume() {
    }
}
