// Stand-in for the outside USB MIDI driver library (jp.selronia.driver.midi): finds USB-MIDI
// interfaces (audio class, MIDI streaming subclass) on the UsbManager's devices and on attach/detach
// broadcasts, opens their bulk endpoints as MidiInputDevice / MidiOutputDevice and reports them.
package jp.selronia.driver.midi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selronia.driver.midi.device.MidiInputDevice;
import jp.selronia.driver.midi.device.MidiOutputDevice;
import jp.selronia.driver.midi.listener.OnMidiInputEventListener;

public abstract class UsbMidiDriver implements OnMidiInputEventListener {
    private static final int USB_SUBCLASS_MIDISTREAMING = 3;

    private final Context context;
    private final UsbManager usbManager;
    /**
     * Open devices by device name (a detach broadcast may carry another UsbDevice object).
     */
    private final Map<String, OpenDevice> devices = new HashMap<>();

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                attachDevice(device);
            } else {
                detachDevice(device.getDeviceName());
            }
        }
    };

    public UsbMidiDriver(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public abstract void onMidiInputDeviceAttached(MidiInputDevice midiInputDevice);

    public abstract void onMidiOutputDeviceAttached(MidiOutputDevice midiOutputDevice);

    public abstract void onMidiInputDeviceDetached(MidiInputDevice midiInputDevice);

    public abstract void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice);

    public void open() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            attachDevice(device);
        }
    }

    /**
     * Reports every open device as detached and closes it.
     */
    public void close() {
        context.unregisterReceiver(usbReceiver);
        for (String name : new ArrayList<>(devices.keySet())) {
            detachDevice(name);
        }
    }

    public void suspend() {
        for (OpenDevice device : devices.values()) {
            for (MidiInputDevice input : device.inputs) {
                input.suspend();
            }
            for (MidiOutputDevice output : device.outputs) {
                output.suspend();
            }
        }
    }

    public void resume() {
        for (OpenDevice device : devices.values()) {
            for (MidiInputDevice input : device.inputs) {
                input.resume();
            }
            for (MidiOutputDevice output : device.outputs) {
                output.resume();
            }
        }
    }

    private void attachDevice(UsbDevice device) {
        if (devices.containsKey(device.getDeviceName())) {
            return;
        }
        List<UsbInterface> midiInterfaces = new ArrayList<>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO
                    && usbInterface.getInterfaceSubclass() == USB_SUBCLASS_MIDISTREAMING) {
                midiInterfaces.add(usbInterface);
            }
        }
        if (midiInterfaces.isEmpty()) {
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            return;
        }
        OpenDevice open = new OpenDevice(connection);
        for (UsbInterface usbInterface : midiInterfaces) {
            connection.claimInterface(usbInterface, true);
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    open.inputs.add(new MidiInputDevice(device, connection, endpoint));
                } else {
                    open.outputs.add(new MidiOutputDevice(device, connection, endpoint));
                }
            }
        }
        devices.put(device.getDeviceName(), open);
        for (MidiInputDevice input : open.inputs) {
            onMidiInputDeviceAttached(input);
        }
        for (MidiOutputDevice output : open.outputs) {
            onMidiOutputDeviceAttached(output);
        }
    }

    private void detachDevice(String deviceName) {
        OpenDevice open = devices.remove(deviceName);
        if (open == null) {
            return;
        }
        for (MidiInputDevice input : open.inputs) {
            onMidiInputDeviceDetached(input);
            input.stop();
        }
        for (MidiOutputDevice output : open.outputs) {
            onMidiOutputDeviceDetached(output);
        }
        open.connection.close();
    }

    private static class OpenDevice {
        final UsbDeviceConnection connection;
        final List<MidiInputDevice> inputs = new ArrayList<>();
        final List<MidiOutputDevice> outputs = new ArrayList<>();

        OpenDevice(UsbDeviceConnection connection) {
            this.connection = connection;
        }
    }
}
