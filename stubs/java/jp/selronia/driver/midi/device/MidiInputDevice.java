// Stand-in for the outside USB MIDI driver library (jp.selronia.driver.midi): a USB-MIDI bulk IN
// endpoint, read on its own thread; the event packets become whole MIDI messages on the main thread.
package jp.selronia.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import jp.selronia.driver.midi.listener.OnMidiInputEventListener;

public class MidiInputDevice {
    /**
     * MIDI bytes carried by a USB-MIDI event packet, by its Code Index Number (low nibble of byte 0).
     */
    private static final int[] CIN_LENGTH = {0, 0, 2, 3, 3, 1, 2, 3, 3, 3, 3, 3, 2, 2, 3, 1};

    public final UsbDevice usbDevice;
    private final UsbDeviceConnection connection;
    private final UsbRequest request = new UsbRequest();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream sysex = new ByteArrayOutputStream();
    private volatile OnMidiInputEventListener listener;
    private volatile boolean suspended;
    private volatile boolean stopped;

    public MidiInputDevice(UsbDevice usbDevice, UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.usbDevice = usbDevice;
        this.connection = connection;
        // Initialized here, so data the device sends before the reader runs waits in the request.
        request.initialize(connection, endpoint);
        Thread reader = new Thread(this::read, "UsbMidiInput " + usbDevice.getDeviceName());
        reader.setDaemon(true);
        reader.start();
    }

    public void setMidiEventListener(OnMidiInputEventListener listener) {
        this.listener = listener;
    }

    /**
     * While suspended, messages read from the device are dropped.
     */
    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    /**
     * Ends the reader thread and releases the request.
     */
    public void stop() {
        stopped = true;
        request.close();
    }

    private void read() {
        // One 4-byte event packet per request.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        while (!stopped) {
            buffer.clear();
            if (!request.queue(buffer) || connection.requestWait() != request) {
                break;
            }
            byte[] packet = buffer.array();
            int cable = (packet[0] >> 4) & 0x0F;
            int cin = packet[0] & 0x0F;
            int length = CIN_LENGTH[cin];
            if (length == 0) {
                continue;
            }
            byte[] message;
            if (cin >= 4 && cin <= 7) {
                // SysEx: CIN 4 starts or continues it, 5/6/7 end it with 1/2/3 bytes (5 alone is
                // also a one-byte system common message).
                sysex.write(packet, 1, length);
                if (cin == 4) {
                    continue;
                }
                message = sysex.toByteArray();
                sysex.reset();
            } else {
                message = new byte[length];
                System.arraycopy(packet, 1, message, 0, length);
            }
            handler.post(() -> {
                OnMidiInputEventListener l = listener;
                if (l != null && !suspended) {
                    l.onMidiData(this, cable, message);
                }
            });
        }
    }
}
