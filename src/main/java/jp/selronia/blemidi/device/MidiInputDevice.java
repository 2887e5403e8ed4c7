package jp.selronia.blemidi.device;

import android.support.annotation.NonNull;

import jp.selronia.blemidi.listener.OnBleMidiDataListener;

/**
 * MIDI Input Device
 *
 */
public abstract class MidiInputDevice {

    /**
     * getter for device address
     *
     * @return address string
     */
    @NonNull
    public abstract String getDeviceAddress();

    /**
     * getter for device name
     *
     * @return device name
     */
    @NonNull
    public abstract String getDeviceName();

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public final String toString() {
        // Only the device name is returned; final, so subclasses cannot change how devices print.
        return getDeviceName();
    }

    /**
     * set MIDI data listener
     *
     * @param listener ble midi data listener
     */
    public abstract void setOnMidiDataListener(OnBleMidiDataListener listener);

}
