package jp.selronia.driver.midi.device;

import android.hardware.usb.UsbDevice;

// SKELETON (compile only): issue 3
public class MidiOutputDevice {
    public UsbDevice usbDevice;

    public void sendMidiSystemExclusive(int cable, byte[] data) {
    }

    public void sendMidiSystemCommonMessage(int cable, byte[] data) {
    }

    public void suspend() {
    }

    public void resume() {
    }
}
