package jp.selronia.driver.midi.device;

import android.hardware.usb.UsbDevice;

import jp.selronia.driver.midi.listener.OnMidiInputEventListener;

// SKELETON (compile only): issue 3
public class MidiInputDevice {
    public UsbDevice usbDevice;

    public void setMidiEventListener(OnMidiInputEventListener listener) {
    }

    public void suspend() {
    }

    public void resume() {
    }
}
