package jp.selronia.blemidi.central;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.selronia.blemidi.base.BaseBleCentralManager;
import jp.selronia.blemidi.device.MidiInputDevice;
import jp.selronia.blemidi.device.MidiOutputDevice;

// SKELETON (compile only): issue 4 writes the real provider
public class BleMidiCentralProvider extends BaseBleCentralManager {
    public BleMidiCentralProvider(Context context) {
    }

    @Override
    public void startScanDevice(int period) {
    }

    @Override
    public void stopScanDevice() {
    }

    @Override
    public boolean connect(@NonNull String address) {
        return false;
    }

    @Override
    public void disconnect(@NonNull MidiInputDevice inputDevice, @NonNull MidiOutputDevice outputDevice, boolean makeDefectAddress) {
    }

    public void tryReconnect(String address) {
    }

    @Override
    public void terminate() {
    }
}
