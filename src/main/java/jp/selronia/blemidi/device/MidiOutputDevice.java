package jp.selronia.blemidi.device;

import android.support.annotation.NonNull;

import jp.selronia.blemidi.listener.OnBleWriteErrorListener;

/**
 * MIDI Output Device
 *
 */
public abstract class MidiOutputDevice implements OnBleWriteErrorListener {
    /**
     * Null until set; write errors are then dropped.
     */
    private OnBleWriteErrorListener onBleWriteErrorListener;

    /**
     * getter for device address
     *
     * @return device address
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
     * transfer data to the device
     *
     * @param data    MIDI data
     */
    public abstract void transferData(@NonNull byte[] data);

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public final String toString() {
        return getDeviceName();
    }

    /**
     * Passing null stops write errors from being forwarded.
     */
    public final void setOnBleWriteErrorListener(OnBleWriteErrorListener listener) {
        this.onBleWriteErrorListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWriteError() {
        // With no listener registered, the error is silently ignored.
        if (onBleWriteErrorListener != null) {
            onBleWriteErrorListener.onWriteError();
        }
    }
}
