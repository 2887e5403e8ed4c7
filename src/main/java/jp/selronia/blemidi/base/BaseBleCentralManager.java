package jp.selronia.blemidi.base;

import android.support.annotation.NonNull;

import jp.selronia.blemidi.device.MidiInputDevice;
import jp.selronia.blemidi.device.MidiOutputDevice;
import jp.selronia.blemidi.listener.OnBleMidiDataListener;
import jp.selronia.blemidi.listener.OnBleMidiDeviceEventListener;
import jp.selronia.blemidi.listener.OnBleWriteErrorListener;
import jp.selronia.blemidi.listener.OnMidiDeviceAttachedListener;
import jp.selronia.blemidi.listener.OnMidiDeviceDetachedListener;

/**
 * Shared base for BLE MIDI central managers; subclasses implement scanning, connection and
 * teardown, and read the listener fields below to report events.
 */
public abstract class BaseBleCentralManager {
    /**
     * Every listener field starts as null and may be set back to null, so subclasses have to check
     * for null before each callback.
     */
    protected OnMidiDeviceAttachedListener midiDeviceAttachedListener;
    protected OnMidiDeviceDetachedListener midiDeviceDetachedListener;
    protected OnBleMidiDeviceEventListener bleMidiDeviceEventListener;
    protected OnBleMidiDataListener bleMidiDataListener;
    /**
     * Only one listener of each kind is held; each setter replaces the previous one rather than
     * adding to it.
     */
    protected OnBleWriteErrorListener bleWriteErrorListener;

    /**
     * Start scanning BLE MIDI devices
     *
     * @param period scanning period
     */
    public abstract void startScanDevice(int period);

    /**
     * Stop scanning BLE MIDI devices
     */
    public abstract void stopScanDevice();

    /**
     * Connects to BLE device
     *
     * @param address device address <i>AA:BB:CC:DD:EE:FF</i>
     * @return true when connection request has generated, false when connection request has failed
     */
    public abstract boolean connect(@NonNull String address);

    /**
     * Disconnects the specified BLE device
     *
     * @param inputDevice    the target input as {@link jp.selronia.blemidi.device.MidiInputDevice}
     * @param outputDevice   the target output as {@link jp.selronia.blemidi.device.MidiOutputDevice}
     * @param isRemote implementation-specific disconnect flag
     */
    public abstract void disconnect(@NonNull MidiInputDevice inputDevice, @NonNull MidiOutputDevice outputDevice, boolean isRemote);

    /**
     * Terminates the manager
     */
    public abstract void terminate();

    /**
     * Sets the {@link OnMidiDeviceAttachedListener}
     *
     * @param midiDeviceAttachedListener the MIDI Device attached listener
     */
    public void setOnMidiDeviceAttachedListener(OnMidiDeviceAttachedListener midiDeviceAttachedListener) {
        // No null check here, so passing null removes the current attached listener.
        this.midiDeviceAttachedListener = midiDeviceAttachedListener;
    }

    /**
     * Sets the {@link OnMidiDeviceDetachedListener}
     *
     * @param midiDeviceDetachedListener the MIDI Device detached listener
     */
    public void setOnMidiDeviceDetachedListener(OnMidiDeviceDetachedListener midiDeviceDetachedListener) {
        // Passing null removes the current detached listener.
        this.midiDeviceDetachedListener = midiDeviceDetachedListener;
    }

    /**
     * Sets the {@link OnBleMidiDeviceEventListener}
     *
     * @param bleMidiDeviceEventListener the BLE MIDI Device EventListener
     */
    public void setOnBleMidiDeviceEventListener(OnBleMidiDeviceEventListener bleMidiDeviceEventListener) {
        // Storing replaces any earlier event listener; null removes it.
        this.bleMidiDeviceEventListener = bleMidiDeviceEventListener;
    }

    /**
     * Sets the {@link OnBleMidiDataListener}
     *
     * @param bleMidiDataListener the BLE MIDI Device DataListener
     */
    public void setOnBleMidiDataListener(OnBleMidiDataListener bleMidiDataListener) {
        // Replaces any earlier data listener; null stops delivery to the previous one.
        this.bleMidiDataListener = bleMidiDataListener;
    }

    /**
     * Sets the {@link OnBleWriteErrorListener}
     *
     * @param bleWriteErrorListener the data write error listener
     */
    public void setOnBleWriteErrorListener(OnBleWriteErrorListener bleWriteErrorListener) {
        // Replaces any earlier write error listener; null removes it.
        this.bleWriteErrorListener = bleWriteErrorListener;
    }
}
