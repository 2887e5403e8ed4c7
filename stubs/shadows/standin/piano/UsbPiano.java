// Stand-in for the piano's USB side (a device): puts a Piano on Robolectric's UsbManager as a
// USB-MIDI device (audio class, MIDI streaming interface, bulk IN 0x81 / OUT 0x01) and sends the
// attach/detach broadcasts. The host's bulk transfers reach the piano at once, as whole messages
// (ShadowPianoUsbDeviceConnection); the piano's messages go in as USB-MIDI event packets through
// the host's UsbRequest, and each send waits until the host's reader thread has taken them and
// posted them to the main looper (ShadowPianoUsbRequest). So a test only idles the main looper:
//   Piano piano = new Piano(Constants.DeviceClass.TOK);
//   UsbPiano usb = UsbPiano.plugIn(RuntimeEnvironment.getApplication(), piano);
//   shadowOf(Looper.getMainLooper()).idle();  // connected (102), toast, lights/tone/queries sent
//   piano.pressKey(60, 100); shadowOf(Looper.getMainLooper()).idle();  // event 7 {60, 100}
//   usb.unplug(); shadowOf(Looper.getMainLooper()).idle();             // 100, DisConnected
// No teardown needed: standin.midicore.MidiDeviceResetter closes MidiDevice after each test.
package standin.piano;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class UsbPiano {
    public static final int VENDOR_ID = 0x0a67;
    private static final int[] CIN_LENGTH = {0, 0, 2, 3, 3, 1, 2, 3, 3, 3, 3, 3, 2, 2, 3, 1};
    private static final long HOST_READ_TIMEOUT = 2000; // ms
    private static final AtomicInteger deviceNumber = new AtomicInteger(1);
    /**
     * Which piano owns an endpoint; the connection and request shadows look the piano up here.
     */
    private static final Map<UsbEndpoint, UsbPiano> pianos = Collections.synchronizedMap(new IdentityHashMap<>());

    private final Context context;
    private final Piano piano;
    private final UsbDevice device;
    private final ByteArrayOutputStream sysexFromHost = new ByteArrayOutputStream();
    private volatile boolean plugged = true;
    private UsbDeviceConnection hostConnection;
    private ShadowPianoUsbRequest hostRequest;
    private int packetsToHost;

    public static UsbPiano plugIn(Context context, Piano piano) {
        return plugIn(context, piano, VENDOR_ID);
    }

    public static UsbPiano plugIn(Context context, Piano piano, int vendorId) {
        UsbPiano usbPiano = new UsbPiano(context, piano, vendorId);
        // Permission is granted here at once; on Android the host app must ask the user for it.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbPiano.device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbPiano.device));
        return usbPiano;
    }

    private UsbPiano(Context context, Piano piano, int vendorId) {
        this.context = context;
        this.piano = piano;
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface midi = new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
        midi.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{midi});
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + String.format("%03d", deviceNumber.getAndIncrement()),
                vendorId, 0x0001, 0, 0, 0, "Piano maker", "Smart Piano", "1.0",
                new UsbConfiguration[]{configuration}, "SP0000001", false, false, true, false, false)
                .build(new IUsbSerialReader.Default());
        pianos.put(in, this);
        pianos.put(out, this);
        piano.attach(this::toHost);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void unplug() {
        plugged = false;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    static UsbPiano of(UsbEndpoint endpoint) {
        return pianos.get(endpoint);
    }

    /**
     * The host set up its read request on the piano's IN endpoint.
     */
    synchronized void hostOpened(UsbDeviceConnection connection, ShadowPianoUsbRequest request) {
        hostConnection = connection;
        hostRequest = request;
        packetsToHost = 0;
    }

    /**
     * A bulk transfer on the OUT endpoint: USB-MIDI event packets, handed on as whole messages.
     */
    int fromHost(byte[] buffer, int offset, int length) {
        if (!plugged) {
            return -1;
        }
        // The cable number in each header's high nibble is ignored; USB-MIDI uses it to tell up to
        // 16 cables apart.
        for (int i = offset; i + 4 <= offset + length; i += 4) {
            int cin = buffer[i] & 0x0F;
            int size = CIN_LENGTH[cin];
            if (cin >= 4 && cin <= 7) {
                sysexFromHost.write(buffer, i + 1, size);
                if (cin != 4) {
                    byte[] message = sysexFromHost.toByteArray();
                    sysexFromHost.reset();
                    piano.onHostMessage(message);
                }
            } else if (size > 0) {
                piano.onHostMessage(Arrays.copyOfRange(buffer, i + 1, i + 1 + size));
            }
        }
        return length;
    }

    private synchronized void toHost(byte[] message) {
        ShadowPianoUsbRequest request = hostRequest;
        if (!plugged || request == null) {
            return;
        }
        for (byte[] packet : packets(message)) {
            try {
                shadowOf(hostConnection).writeIncomingData(packet);
            } catch (IllegalStateException e) {
                // The host closed its request: nobody reads.
                hostRequest = null;
                return;
            }
            packetsToHost++;
        }
        // Unlike a real device, each send blocks until the host queues its next read, or until the
        // timeout passes.
        request.awaitQueued(packetsToHost + 1, HOST_READ_TIMEOUT);
    }

    private static List<byte[]> packets(byte[] message) {
        List<byte[]> packets = new ArrayList<>();
        if ((message[0] & 0xFF) == 0xF0) {
            for (int i = 0; i < message.length; i += 3) {
                int size = Math.min(3, message.length - i);
                byte[] packet = new byte[4];
                packet[0] = (byte) (i + 3 >= message.length ? 4 + size : 4);
                System.arraycopy(message, i, packet, 1, size);
                packets.add(packet);
            }
        } else {
            byte[] packet = new byte[4];
            packet[0] = (byte) ((message[0] & 0xF0) >> 4);
            System.arraycopy(message, 0, packet, 1, Math.min(3, message.length));
            packets.add(packet);
        }
        return packets;
    }
}
