// Stand-in for the outside USB MIDI driver library (jp.selronia.driver.midi): a USB-MIDI bulk OUT
// endpoint; MIDI bytes go out as USB-MIDI event packets.
package jp.selronia.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;

public class MidiOutputDevice {
    private static final int TIMEOUT = 1000; // ms

    public final UsbDevice usbDevice;
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;
    private volatile boolean suspended;

    public MidiOutputDevice(UsbDevice usbDevice, UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.usbDevice = usbDevice;
        this.connection = connection;
        this.endpoint = endpoint;
    }

    /**
     * F0 .. F7: CIN 4 for each 3 bytes that do not end it, CIN 5/6/7 for the last 1/2/3 bytes.
     */
    public void sendMidiSystemExclusive(int cable, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += 3) {
            int length = Math.min(3, data.length - i);
            packet(out, cable, i + 3 >= data.length ? 4 + length : 4, data, i, length);
        }
        transfer(out.toByteArray());
    }

    /**
     * Messages of up to 3 bytes, one packet each: CIN 5 (1 byte), 2 (2 bytes), 3 (3 bytes).
     */
    public void sendMidiSystemCommonMessage(int cable, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += 3) {
            int length = Math.min(3, data.length - i);
            packet(out, cable, length == 1 ? 5 : length, data, i, length);
        }
        transfer(out.toByteArray());
    }

    /**
     * While suspended, nothing is sent.
     */
    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    private static void packet(ByteArrayOutputStream out, int cable, int cin, byte[] data, int offset, int length) {
        out.write(((cable & 0x0F) << 4) | cin);
        out.write(data, offset, length);
        for (int i = length; i < 3; i++) {
            out.write(0);
        }
    }

    private void transfer(byte[] packets) {
        if (!suspended && packets.length > 0) {
            connection.bulkTransfer(endpoint, packets, packets.length, TIMEOUT);
        }
    }
}
