// Stand-in: the piano's BLE side. A BLE-MIDI peripheral played on Robolectric's Bluetooth shadows
// (advertised scan result, GATT service with the MIDI I/O characteristic, notifications, writes)
// that carries the bytes of a standin.piano.Piano.
package standin.piano;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class BlePiano {
    public static final UUID MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    public static final UUID MIDI_IO = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;

    private final Piano piano;
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(MIDI_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic io = new BluetoothGattCharacteristic(MIDI_IO,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;
    private boolean inRange = true;

    /** Powers the piano on next to the phone: advertises the BLE-MIDI service (Bluetooth must be on). */
    public BlePiano(Piano piano, String address, String name) {
        this.piano = piano;
        io.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(io);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        piano.attach(message -> radio.post(() -> toHost(message)));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement(name)), -52, SystemClock.elapsedRealtimeNanos()));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The radio link breaks (the piano stays in range, so it can be found again). */
    public void dropLink() {
        if (gatt != null && shadowOf(gatt).isConnected()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
        gatt = null;
    }

    /** Out of range: the link breaks and connection attempts fail. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            dropLink();
        }
    }

    /** Writes from the host fail from now on. */
    public void failWrites() {
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
    }

    private static byte[] advertisement(String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer ad = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[]{2, 0x01, 0x06});                 // flags
        ad.put((byte) 17).put((byte) 0x07);                // complete list of 128-bit service UUIDs
        ad.putLong(MIDI_SERVICE.getLeastSignificantBits()).putLong(MIDI_SERVICE.getMostSignificantBits());
        ad.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes); // complete local name
        return ad.array();
    }

    /** The phone opens a GATT link: it comes up (or fails) a moment later, like over the air. */
    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.setGattCallback(new Link(callback));
        radio.post(() -> {
            if (!inRange) {
                callback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            gatt = newGatt;
            host = callback;
            fromHost.reset();
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(io);
            shadow.notifyConnection(device.getAddress());
        });
    }

    /** One piano message to the host: a packet of header, timestamp and the message; a longer SysEx goes on in plain packets. */
    private void toHost(byte[] message) {
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            return;
        }
        int timestamp = (int) (SystemClock.uptimeMillis() & 0x1FFF);
        byte[] data = new byte[message.length + 2];
        data[0] = (byte) (0x80 | (timestamp >> 7));
        data[1] = (byte) (0x80 | (timestamp & 0x7F));
        System.arraycopy(message, 0, data, 2, message.length);
        // Only the first packet carries the header and timestamp bytes here. The BLE-MIDI standard
        // starts every packet, SysEx continuations included, with a header byte.
        for (int from = 0; from < data.length; ) {
            int to = Math.min(from + PACKET_SIZE, data.length);
            if (data.length - to == 1) {
                to--;   // a packet of one byte would be ignored by the host
            }
            notifyHost(Arrays.copyOfRange(data, from, to));
            from = to;
        }
    }

    @SuppressWarnings("deprecation")
    private void notifyHost(byte[] packet) {
        io.setValue(packet);
        host.onCharacteristicChanged(gatt, io, packet);
    }

    /** A BLE-MIDI packet from the host: header, then timestamps before status bytes; complete messages go to the piano. */
    private void fromHost(byte[] packet) {
        for (int i = 1; i < packet.length; i++) {
            boolean timestamp = (packet[i] & 0x80) != 0 && i + 1 < packet.length && (packet[i + 1] & 0x80) != 0;
            if (!timestamp) {
                fromHost.write(packet[i]);
            }
        }
        byte[] bytes = fromHost.toByteArray();
        int start = 0;
        // Each message must begin with its own status byte. Running status, which BLE-MIDI allows,
        // is not followed here.
        for (int i = 1; i <= bytes.length; i++) {
            int status = bytes[start] & 0xFF;
            int length = status == 0xF0 ? (bytes[i - 1] & 0xFF) == 0xF7 ? i - start : -1
                    : status >= 0xC0 && status < 0xE0 ? 2 : 3;
            if (i - start == length) {
                piano.onHostMessage(Arrays.copyOfRange(bytes, start, i));
                start = i;
            }
        }
        fromHost.reset();
        fromHost.write(bytes, start, bytes.length - start);
    }

    /** The phone's GATT callback, seen from the piano: host writes reach the piano on their way. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback callback;

        Link(BluetoothGattCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            callback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            callback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            callback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            fromHost(characteristic.getValue());
            callback.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
