/*
 * Runs the central side of BLE MIDI. Scanning with service-UUID filters reports devices and their
 * signal, and connect opens a GATT link. GATT callbacks then step through service discovery,
 * characteristic lookup and the notification descriptor write before the input and output devices
 * are attached. Only the link in bluetoothGatt counts: each GATT callback compares its gatt with
 * that field, so callbacks of replaced or dropped links are ignored. Each step reports a status
 * with the last scanned signal for the address, and a failure closes the link with a failure
 * status.
 */
package jp.selronia.blemidi.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.selronia.blemidi.R;
import jp.selronia.blemidi.base.BaseBleCentralManager;
import jp.selronia.blemidi.device.MidiInputDevice;
import jp.selronia.blemidi.device.MidiOutputDevice;
import jp.selronia.blemidi.exception.BleAdapterException;
import jp.selronia.blemidi.listener.OnBleMidiDataListener;
import jp.selronia.blemidi.listener.OnBleMidiDeviceEventListener;
import jp.selronia.blemidi.util.Constants;
import jp.selronia.blemidi.util.LogUtils;

/**
 * BLE MIDI central: scans for BLE MIDI devices, connects one device at a time over GATT and
 * attaches its MIDI I/O characteristic as a {@link MidiInputDevice} and a {@link MidiOutputDevice}.
 */
public class BleMidiCentralProvider extends BaseBleCentralManager {

    /**
     * Standard Bluetooth descriptor through which a client turns on notifications for a
     * characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * ATT payload of the default MTU (23 - 3).
     */
    private static final int MAX_PACKET_SIZE = 20;

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Main-looper handler used only for the scan timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * UUID lists read from string-array resources in the constructor; each lookup takes the first
     * UUID, in list order, that the device offers.
     */
    private final List<UUID> serviceUuids;
    private final List<UUID> inputServiceUuids;
    private final List<UUID> outputServiceUuids;
    private final List<UUID> inputCharacteristicUuids;
    private final List<UUID> outputCharacteristicUuids;
    /**
     * Last rssi seen by the scan for each address, reported with the status changes.
     */
    private final Map<String, Integer> rssiMap = new HashMap<>();

    /**
     * The link in use: set by a successful connect, cleared by disconnect, dropGatt or a
     * disconnected callback.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Found during discovery. The output one is handed to BleMidiOutputDevice, and the input one
     * is compared by identity to filter notifications.
     */
    private BluetoothGattCharacteristic inputCharacteristic;
    private BluetoothGattCharacteristic outputCharacteristic;
    /**
     * Non-null from a successful descriptor write until detachDevices; onDescriptorWrite checks it
     * so devices are attached once per link.
     */
    private BleMidiInputDevice midiInputDevice;
    private BleMidiOutputDevice midiOutputDevice;
    /**
     * True from startScanDevice until stopScanDevice or a scan failure; stopScanDevice returns
     * early when it is false.
     */
    private boolean isScanning;

    /**
     * Kept as one instance so removeCallbacks cancels exactly what was posted.
     */
    private final Runnable stopScanRunnable = this::stopScanDevice;

    public BleMidiCentralProvider(Context context) {
        // The application context is kept for connectGatt and resources, so no activity is held.
        this.context = context.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // Construction fails with BleAdapterException when the system offers no Bluetooth adapter.
        if (bluetoothAdapter == null) {
            throw new BleAdapterException("Bluetooth is not supported");
        }
        serviceUuids = uuidList(R.array.uuidListForService);
        inputServiceUuids = uuidList(R.array.uuidListForInputService);
        outputServiceUuids = uuidList(R.array.uuidListForOutputService);
        inputCharacteristicUuids = uuidList(R.array.uuidListForInputCharacteristic);
        outputCharacteristicUuids = uuidList(R.array.uuidListForOutputCharacteristic);
    }

    /**
     * Each entry goes through UUID.fromString, which throws IllegalArgumentException on a
     * malformed string, so one bad resource entry fails the constructor.
     */
    private List<UUID> uuidList(int arrayId) {
        List<UUID> uuids = new ArrayList<>();
        for (String uuid : context.getResources().getStringArray(arrayId)) {
            uuids.add(UUID.fromString(uuid));
        }
        return uuids;
    }

    @Override
    public void startScanDevice(int period) {
        // getBluetoothLeScanner returns null while Bluetooth is off; then nothing happens and no
        // scan status is reported.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        // A new scan replaces a running one: the pending timeout is cancelled and the old scan is
        // stopped before restarting, and scan status true is reported again.
        handler.removeCallbacks(stopScanRunnable);
        if (isScanning) {
            scanner.stopScan(scanCallback);
        }
        // One filter per service UUID; a result matches when it advertises any one of them.
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : serviceUuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        isScanning = true;
        notifyScanStatus(true);
        scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        // A period of 0 or less scans until stopScanDevice is called; a period of 10000 stops the
        // scan after ten seconds on the main looper.
        if (period > 0) {
            handler.postDelayed(stopScanRunnable, period);
        }
    }

    @Override
    public void stopScanDevice() {
        // The timeout is cancelled even when no scan runs, so a stale post can never fire later.
        handler.removeCallbacks(stopScanRunnable);
        if (!isScanning) {
            return;
        }
        // With Bluetooth turned off since the start the scanner is null; the flag is still cleared
        // and false is still reported.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        isScanning = false;
        notifyScanStatus(false);
    }

    @Override
    public boolean connect(@NonNull String address) {
        // A malformed address is rejected before any status is reported.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        LogUtils.log(Constants.TAG, "connect: " + address);
        // CONNECTING is reported before connectGatt, so the failure status below always follows
        // it.
        notifyStatus(device, OnBleMidiDeviceEventListener.DEVICE_CONNECTING);
        BluetoothGatt gatt;
        // From API 23 the LE transport is requested explicitly; autoConnect false makes a direct
        // connection attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
        if (gatt == null) {
            notifyStatus(device, OnBleMidiDeviceEventListener.DEVICE_CONNECT_FAILED);
            return false;
        }
        // Replaces any earlier link stored here; that link's later callbacks then fail the gatt
        // check and are ignored.
        bluetoothGatt = gatt;
        return true;
    }

    /**
     * Drops the current link whatever its state; the attached devices are reported detached with
     * {@code isRemote} as the remote flag.
     */
    @Override
    public void disconnect(MidiInputDevice inputDevice, MidiOutputDevice outputDevice, boolean isRemote) {
        // The field is cleared before disconnect and close, so callbacks this link still delivers
        // fail the gatt check and report nothing more.
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        // Devices are detached before the link closes, so listeners hear of detachment before the
        // DISCONNECTED status.
        detachDevices(isRemote);
        // With no link held, only the detach happens and no status is reported.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            notifyStatus(gatt.getDevice(), OnBleMidiDeviceEventListener.DEVICE_DISCONNECTED);
        }
    }

    /**
     * Logs and then calls connect; its boolean result is not passed on.
     */
    public void tryReconnect(String address) {
        LogUtils.log(Constants.TAG, "tryReconnect: " + address);
        connect(address);
    }

    @Override
    public void terminate() {
        // Stops scanning first, then drops the link with isRemote false as a local shutdown.
        stopScanDevice();
        disconnect(midiInputDevice, midiOutputDevice, false);
    }

    private void detachDevices(boolean isRemote) {
        // Fields are cleared before the listeners run, so a listener that calls back into the
        // provider sees no attached devices.
        BleMidiInputDevice inputDevice = midiInputDevice;
        BleMidiOutputDevice outputDevice = midiOutputDevice;
        midiInputDevice = null;
        midiOutputDevice = null;
        if (inputDevice != null) {
            // The data and write-error listeners are removed so a detached device forwards nothing
            // further.
            inputDevice.setOnMidiDataListener(null);
            if (midiDeviceDetachedListener != null) {
                midiDeviceDetachedListener.onMidiInputDeviceDetached(inputDevice, isRemote);
            }
        }
        if (outputDevice != null) {
            outputDevice.setOnBleWriteErrorListener(null);
            if (midiDeviceDetachedListener != null) {
                midiDeviceDetachedListener.onMidiOutputDeviceDetached(outputDevice, isRemote);
            }
        }
    }

    /**
     * Closes a link that failed before its devices were attached.
     */
    private void dropGatt(BluetoothGatt gatt, int status) {
        // Reached only before devices are attached, so nothing needs detaching; the status passed
        // in names the failed step.
        bluetoothGatt = null;
        gatt.disconnect();
        gatt.close();
        notifyStatus(gatt.getDevice(), status);
    }

    private void notifyStatus(BluetoothDevice device, int status) {
        if (bleMidiDeviceEventListener != null) {
            // Signal comes from the last scan result for the address, or DEVICE_SIGNAL_UNKNOWN if
            // there is none.
            Integer rssi = rssiMap.get(device.getAddress());
            bleMidiDeviceEventListener.onDeviceStatusChanged(device, status,
                    rssi == null ? OnBleMidiDeviceEventListener.DEVICE_SIGNAL_UNKNOWN : rssi);
        }
    }

    private void notifyScanStatus(boolean scanning) {
        if (bleMidiDeviceEventListener != null) {
            bleMidiDeviceEventListener.onMidiScanStatusChanged(scanning);
        }
    }

    /**
     * Returns the first service present in list order, or null when none is.
     */
    private static BluetoothGattService findService(BluetoothGatt gatt, List<UUID> uuids) {
        for (UUID uuid : uuids) {
            BluetoothGattService service = gatt.getService(uuid);
            if (service != null) {
                return service;
            }
        }
        return null;
    }

    /**
     * Same first-match rule as findService, applied to characteristics of one service.
     */
    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, List<UUID> uuids) {
        for (UUID uuid : uuids) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Without an event listener results are dropped entirely, rssiMap updates included.
            if (bleMidiDeviceEventListener == null) {
                return;
            }
            // A lost device's signal is removed, so later status reports show it as unknown.
            if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                rssiMap.remove(device.getAddress());
                bleMidiDeviceEventListener.onDeviceLost(device);
            } else {
                // Each result overwrites the stored signal, so statuses carry the latest reading.
                rssiMap.put(device.getAddress(), result.getRssi());
                bleMidiDeviceEventListener.onDeviceFound(device, result.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogUtils.log(Constants.TAG, "onScanFailed: " + errorCode);
            // Clears the timeout and the flag as stopScanDevice would, without calling stopScan.
            handler.removeCallbacks(stopScanRunnable);
            isScanning = false;
            notifyScanStatus(false);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.log(Constants.TAG, "onConnectionStateChange: status[" + status + "]state[" + newState + "]");
            // Callbacks of a link this provider already dropped are ignored.
            if (gatt != bluetoothGatt) {
                return;
            }
            BluetoothDevice device = gatt.getDevice();
            // Connected: discovery starts, and a false from discoverServices means the request was
            // not queued, so the link is dropped.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                notifyStatus(device, OnBleMidiDeviceEventListener.DEVICE_SERVICE_DISCOVERING);
                if (!gatt.discoverServices()) {
                    dropGatt(gatt, OnBleMidiDeviceEventListener.DEVICE_SERVICE_DISCOVERED_FAILED);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Attachment decides the status. A link lost after the devices were attached
                // reports DISCONNECTED, and a link lost during setup, such as a refused
                // connection, reports CONNECT_FAILED.
                boolean attached = midiInputDevice != null || midiOutputDevice != null;
                // Cleared before close, so no later callback of this link passes the gatt check.
                bluetoothGatt = null;
                gatt.close();
                // The status is reported before the devices are detached, the reverse of the order
                // in disconnect.
                notifyStatus(device, attached ? OnBleMidiDeviceEventListener.DEVICE_DISCONNECTED
                        : OnBleMidiDeviceEventListener.DEVICE_CONNECT_FAILED);
                // The link was lost without a disconnect request: a system disconnect.
                detachDevices(true);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != bluetoothGatt) {
                return;
            }
            BluetoothDevice device = gatt.getDevice();
            BluetoothGattService inputService = findService(gatt, inputServiceUuids);
            BluetoothGattService outputService = findService(gatt, outputServiceUuids);
            // Both services and a successful discovery are required before characteristics are
            // looked up.
            if (status != BluetoothGatt.GATT_SUCCESS || inputService == null || outputService == null) {
                dropGatt(gatt, OnBleMidiDeviceEventListener.DEVICE_SERVICE_DISCOVERED_FAILED);
                return;
            }
            // Two statuses in a row: discovery done, then the characteristic lookup starting.
            notifyStatus(device, OnBleMidiDeviceEventListener.DEVICE_SERVICE_DISCOVERED_OK);
            notifyStatus(device, OnBleMidiDeviceEventListener.DEVICE_CHAR_DISCOVERING);
            inputCharacteristic = findCharacteristic(inputService, inputCharacteristicUuids);
            outputCharacteristic = findCharacteristic(outputService, outputCharacteristicUuids);
            // The input characteristic must carry the notification descriptor, since notifications
            // are the only input path here.
            BluetoothGattDescriptor descriptor = inputCharacteristic == null ? null
                    : inputCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // setCharacteristicNotification only enables delivery on this side; the descriptor
            // write below asks the device itself to send notifications.
            if (outputCharacteristic == null || descriptor == null
                    || !gatt.setCharacteristicNotification(inputCharacteristic, true)) {
                dropGatt(gatt, OnBleMidiDeviceEventListener.DEVICE_CHAR_DISCOVERED_FAILED);
                return;
            }
            notifyStatus(device, OnBleMidiDeviceEventListener.DEVICE_CHAR_DISCOVERED_OK);
            // The devices are attached once the device has taken the notification request.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // false means the write was not queued; otherwise onDescriptorWrite continues the
            // setup.
            if (!gatt.writeDescriptor(descriptor)) {
                dropGatt(gatt, OnBleMidiDeviceEventListener.DEVICE_CHAR_DISCOVERED_FAILED);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Checking midiInputDevice attaches devices once per link and ignores any later
            // descriptor write.
            if (gatt != bluetoothGatt || midiInputDevice != null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                dropGatt(gatt, OnBleMidiDeviceEventListener.DEVICE_CHAR_DISCOVERED_FAILED);
                return;
            }
            // Input data goes to bleMidiDataListener. Output write errors go to whichever
            // bleWriteErrorListener is set when an error happens, or nowhere if none is.
            midiInputDevice = new BleMidiInputDevice(gatt.getDevice());
            midiInputDevice.setOnMidiDataListener(bleMidiDataListener);
            midiOutputDevice = new BleMidiOutputDevice(gatt, outputCharacteristic);
            midiOutputDevice.setOnBleWriteErrorListener(() -> {
                if (bleWriteErrorListener != null) {
                    bleWriteErrorListener.onWriteError();
                }
            });
            // CONNECTED is reported before the attach callbacks, so listeners see the status
            // first.
            notifyStatus(gatt.getDevice(), OnBleMidiDeviceEventListener.DEVICE_CONNECTED);
            if (midiDeviceAttachedListener != null) {
                midiDeviceAttachedListener.onMidiInputDeviceAttached(midiInputDevice);
                midiDeviceAttachedListener.onMidiOutputDeviceAttached(midiOutputDevice);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Forwards data only from the current link's input characteristic, compared by
            // identity, and only while the devices are attached.
            if (gatt == bluetoothGatt && characteristic == inputCharacteristic && midiInputDevice != null) {
                midiInputDevice.onMidiData(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only failed writes of the current link are acted on; successful writes are ignored.
            if (status != BluetoothGatt.GATT_SUCCESS && gatt == bluetoothGatt && midiOutputDevice != null) {
                midiOutputDevice.onWriteError();
            }
        }
    };

    /**
     * Input side of a connected device: notifications of the MIDI I/O characteristic.
     */
    private static class BleMidiInputDevice extends MidiInputDevice {
        /**
         * Only the address and name are read from the device.
         */
        private final BluetoothDevice device;
        private OnBleMidiDataListener listener;

        BleMidiInputDevice(BluetoothDevice device) {
            this.device = device;
        }

        @NonNull
        @Override
        public String getDeviceAddress() {
            return device.getAddress();
        }

        @NonNull
        @Override
        public String getDeviceName() {
            String name = device.getName();
            return name == null ? "" : name;
        }

        @Override
        public void setOnMidiDataListener(OnBleMidiDataListener listener) {
            this.listener = listener;
        }

        /**
         * Called from onCharacteristicChanged; a null payload or a missing listener drops the
         * data.
         */
        void onMidiData(byte[] data) {
            if (listener != null && data != null) {
                listener.onMidiData(this, data);
            }
        }
    }

    /**
     * Output side of a connected device: writes to the MIDI I/O characteristic.
     */
    private static class BleMidiOutputDevice extends MidiOutputDevice {
        private final BluetoothGatt gatt;
        private final BluetoothGattCharacteristic characteristic;

        BleMidiOutputDevice(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            this.gatt = gatt;
            this.characteristic = characteristic;
        }

        @NonNull
        @Override
        public String getDeviceAddress() {
            return gatt.getDevice().getAddress();
        }

        @NonNull
        @Override
        public String getDeviceName() {
            String name = gatt.getDevice().getName();
            return name == null ? "" : name;
        }

        /**
         * Sends the MIDI bytes as BLE MIDI packets: header and timestamp, then the bytes; a
         * SysEx too long for one packet goes on in packets that start with a header, and its F7
         * gets a timestamp of its own.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void transferData(@NonNull byte[] data) {
            // 13-bit millisecond timestamp, wrapping every 8192 ms. The header carries its top 6
            // bits and the stamp its low 7, both with the top bit set. For 4660 (0x1234) the
            // header is 0xA4 and the stamp is 0xB4.
            int timestamp = (int) (SystemClock.uptimeMillis() & 0x1FFF);
            byte header = (byte) (0x80 | (timestamp >> 7));
            byte stamp = (byte) (0x80 | (timestamp & 0x7F));
            // The first packet opens with header and stamp, leaving 18 of the 20 bytes for data.
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(header);
            packet.write(stamp);
            for (byte b : data) {
                // Every 0xF7 byte, a SysEx end, gets the stamp written before it, so it needs two
                // bytes of room.
                boolean end = (b & 0xFF) == 0xF7;
                // Flushes when the next byte would pass 20. A 40-byte SysEx goes out as 20 bytes
                // (header, stamp, 18 data), then 20 bytes (header, 19 data), then 5 bytes (header,
                // 2 data, stamp, F7).
                if (packet.size() + (end ? 2 : 1) > MAX_PACKET_SIZE) {
                    // A failed write ends the transfer; the remaining bytes are dropped, and write
                    // has already reported the error.
                    if (!write(packet.toByteArray())) {
                        return;
                    }
                    packet.reset();
                    // Continuation packets start with the header only, and all packets of one call
                    // share the same timestamp.
                    packet.write(header);
                }
                if (end) {
                    packet.write(stamp);
                }
                packet.write(b);
            }
            // The last packet is always sent, so empty data still goes out as a 2-byte packet of
            // header and stamp.
            write(packet.toByteArray());
        }

        @SuppressWarnings("deprecation")
        private boolean write(byte[] packet) {
            // Value and no-response type are set on the shared characteristic just before each
            // write.
            characteristic.setValue(packet);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // writeCharacteristic returns false when the request cannot be queued; the failure
            // goes through onWriteError and the caller stops.
            if (!gatt.writeCharacteristic(characteristic)) {
                onWriteError();
                return false;
            }
            return true;
        }
    }
}
