/*
 * Manages one Bluetooth LE MIDI link. It creates the central provider on first use, scans for
 * devices, connects by address, and tracks the input and output devices that the provider reports.
 * The attach and detach listeners copy each device into both the manager fields and the single
 * BleConnection. checkAttached marks the link connected, attaches it and saves its address only
 * once both halves are set; checkDetached detaches it and considers one automatic reconnect only
 * once both are cleared. init must succeed before scanning or connecting does anything, and close
 * tears it all down so that a later init builds a fresh provider and connection.
 */
package com.soltevo.midicore.ble;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.soltevo.midicore.Constants;
import com.soltevo.midicore.internal.BaseConnectionMgr;
import com.soltevo.midicore.internal.Connection;
import com.pelnonor.midilogger.MidiloggerLibrary;

import jp.selronia.blemidi.central.BleMidiCentralProvider;
import jp.selronia.blemidi.config.BleConfig;
import jp.selronia.blemidi.device.MidiInputDevice;
import jp.selronia.blemidi.device.MidiOutputDevice;
import jp.selronia.blemidi.listener.OnBleMidiDataListener;
import jp.selronia.blemidi.listener.OnBleMidiDeviceEventListener;
import jp.selronia.blemidi.listener.OnBleWriteErrorListener;
import jp.selronia.blemidi.listener.OnMidiDeviceAttachedListener;
import jp.selronia.blemidi.listener.OnMidiDeviceDetachedListener;
import jp.selronia.blemidi.util.BleUtils;

import midicore.MidiDeviceEventListener;

/**
 * 蓝牙Midi连接管理
 */
public class BleMidiManager extends BaseConnectionMgr {
    private static final String TAG = "blemidi";
    private static final int MAX_BLE_DEVICE_CONNECTION_COUNT = 1;
    /**
     * With a limit of one, tryReconnect asks the provider to reconnect at most once after a system
     * disconnect. The counter goes back to zero only after a successful attach, a non-reconnecting
     * disconnect, a failed limit check or a reset.
     */
    private static final int MAX_RECONNECT_TIMES = 1;
    private BleMidiCentralProvider bleMidiCentralProvider;
    private MidiInputDevice midiInputDevice;
    private MidiOutputDevice midiOutputDevice;
    private boolean isConnected;
    private MidiDeviceEventListener midiDeviceEventListener;
    private static BleConfig sBleConfig;
    /**
     * Set by each constructor call, so getInstance returns the most recently built manager, or
     * null before any is built.
     */
    private static BleMidiManager sInstance;
    private static final long MIDI_SYSTEM_EXCLUSIVE_PREFIX = 1030794259305L;

    private BleConnection bleConnection;
    /**
     * Records whether the last disconnect asked to reconnect; tryReconnect overwrites it with the
     * system flag of the detach.
     */
    private boolean reconnect = false;
    private int reconnectTimes = 0;

    private static void log(String tag,String msg){
        Log.d(tag,msg);
        MidiloggerLibrary.logTag("BLE",msg);
    }
    public static BleMidiManager getInstance(){
        return sInstance;
    }
    public BleMidiManager(Context context){
        super(context);
        sInstance = this;
    }

    /**
     * Builds the provider only once, and only when BleUtils reports that scanning is possible. If
     * the provider constructor throws, the field stays null, the result is false, and the next
     * call tries again.
     */
    public boolean init() {
        if (bleMidiCentralProvider == null){
            if (BleUtils.canScanBleDevice(context)) {
                setupCentralProvider(context);
            }
        }
        return bleMidiCentralProvider != null;
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {
        reset();
    }

    @Override
    public void resume() {

    }

    @Override
    public void suspend() {

    }

    public void startScan() {
        if (init()) {
            // After a successful setup, this uses the 10-second period that setupCentralProvider
            // installed, not the library default.
            bleMidiCentralProvider.startScanDevice(getConfig().getScanPeriod());
        }
    }

    public void stopScan() {
        if (bleMidiCentralProvider != null) {
            bleMidiCentralProvider.stopScanDevice();
        }
    }

    @Override
    public int getConnectionCount() {
        // There is one connection slot, and getConnection returns the same BleConnection for any
        // index; after close it returns null.
        return MAX_BLE_DEVICE_CONNECTION_COUNT;
    }

    @Override
    public Connection getConnection(int index) {
        return bleConnection;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Does nothing before init has succeeded; the outcome is reported later through the attach
     * listeners, not by a return value.
     */
    public void connect(@NonNull String address) {
        if (bleMidiCentralProvider != null) {
            bleMidiCentralProvider.connect(address);
        }
    }

    /**
     * When reconnect is false the saved address is cleared, so a later detach finds no saved
     * address and tryReconnect does not retry, and the attempt counter restarts at zero. A
     * reconnecting disconnect keeps the count, so failed attempts use up the limit.
     */
    public void disconnect(boolean reconnect) {
        log(TAG, "disconnect:" + reconnect);
        if (!reconnect) {
            BleUtils.clearSavedConnectedBleDevice(context);
        }
        if (bleMidiCentralProvider != null) {
            bleMidiCentralProvider.disconnect(midiInputDevice, midiOutputDevice, reconnect);
        }
        this.reconnect = reconnect;
        if (!reconnect) {
            reconnectTimes = 0;
        }
    }

    public void disconnect() {
        disconnect(false);
    }

    /**
     * Drops data with only a log after close, because reset sets bleConnection to null.
     */
    public void sendMsg(byte[] data) {
        if (bleConnection != null) {
            bleConnection.sendMsg(data);
        } else {
            log(TAG, "sendMidiData not send!!!");
        }
    }

    public static BleConfig getConfig() {
        // Falls back to the library default only if nothing has set a config yet.
        if (sBleConfig == null) {
            setConfig(BleConfig.createDefault());
        }
        return sBleConfig;
    }

    public static void setConfig(@NonNull BleConfig config) {
        sBleConfig = config;
    }

    public void setMidiDevEventListener(MidiDeviceEventListener evtListener) {
        midiDeviceEventListener = evtListener;
    }

    public void setOnBleMidiDeviceEventListener(OnBleMidiDeviceEventListener listener) {
        if (bleMidiCentralProvider != null) {
            bleMidiCentralProvider.setOnBleMidiDeviceEventListener(listener);
        }
    }

    /**
     * 判断是否可以扫描Ble设备（如果所处的设备没有蓝牙功能）
     *
     * @return whether Bluetooth is enabled
     */
    public boolean canScanBle() {
        return BleUtils.isBluetoothEnabled(context);
    }

    private void setupCentralProvider(Context context) {
        try {
            bleMidiCentralProvider = new BleMidiCentralProvider(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bleMidiCentralProvider != null) {
            // The connection object exists before the listeners are registered, so the first
            // attach callbacks can store their devices in it.
            initConnection();
            initListeners();
            // Replaces any config set earlier through setConfig with a 10,000 ms scan period and
            // debug mode off.
            setConfig(new BleConfig.Builder().setScanPeriod(10 * 1000).setDebugMode(false).build());
        }
    }

    /**
     * Setup event listeners
     */
    private void initListeners() {
        bleMidiCentralProvider.setOnMidiDeviceAttachedListener(new OnMidiDeviceAttachedListener() {
            @Override
            public void onMidiInputDeviceAttached(@NonNull MidiInputDevice midiInputDevice) {
                log(TAG, "onMidiInputDeviceAttached![" + midiInputDevice + "]");
                // Each half is kept both here, for disconnect to pass to the provider, and in the
                // connection, for sendMsg and the attach and detach checks.
                BleMidiManager.this.midiInputDevice = midiInputDevice;
                if (BleMidiManager.this.bleConnection != null) {
                    BleMidiManager.this.bleConnection.inputDevice = midiInputDevice;
                }
                checkAttached(midiInputDevice.getDeviceAddress());
            }

            @Override
            public void onMidiOutputDeviceAttached(@NonNull MidiOutputDevice midiOutputDevice) {
                log(TAG, "onMidiOutputDeviceAttached![" + midiOutputDevice + "]");
                BleMidiManager.this.midiOutputDevice = midiOutputDevice;
                if (BleMidiManager.this.bleConnection != null) {
                    BleMidiManager.this.bleConnection.outputDevice = midiOutputDevice;
                }
                checkAttached(midiOutputDevice.getDeviceAddress());
            }
        });

        bleMidiCentralProvider.setOnMidiDeviceDetachedListener(new OnMidiDeviceDetachedListener() {
            @Override
            public void onMidiInputDeviceDetached(@NonNull MidiInputDevice midiInputDevice, boolean system) {
                log(TAG, "onMidiInputDeviceDetached![" + BleMidiManager.this.midiInputDevice + "]");
                // Clears this half in both places; the link counts as fully detached only when the
                // other half is also null.
                BleMidiManager.this.midiInputDevice = null;
                if (BleMidiManager.this.bleConnection != null) {
                    BleMidiManager.this.bleConnection.inputDevice = null;
                }
                checkDetached(system);
            }

            @Override
            public void onMidiOutputDeviceDetached(@NonNull MidiOutputDevice midiOutputDevice, boolean system) {
                log(TAG, "onMidiOutputDeviceDetached![" + BleMidiManager.this.midiOutputDevice + "]");
                BleMidiManager.this.midiOutputDevice = null;
                if (BleMidiManager.this.bleConnection != null) {
                    BleMidiManager.this.bleConnection.outputDevice = null;
                }
                checkDetached(system);
            }

            @Override
            public void onMidiDeviceDisconnect(String address, boolean system) {
                // disconnect(system) keeps reconnectTimes for a system disconnect, so a drop
                // after a failed attempt does not retry again; a non-system one clears the saved
                // address.
                disconnect(system);
                checkDetached(system);
            }
        });
        bleMidiCentralProvider.setOnBleMidiDataListener(new OnBleMidiDataListener() {
            @Override
            public void onMidiData(MidiInputDevice device, byte[] data) {
                // bytesToHexString returns null for empty data, so this log then shows "null" for
                // the data.
                log(TAG, "onMidiData!!!!!" + device + " Data: " + BleMidiParseUtils.bytesToHexString(data));
                if (midiDeviceEventListener != null) {
                    midiDeviceEventListener.onMidiData(data);
                }
                receiveMidiData(bleConnection, data);
            }
        });
        bleMidiCentralProvider.setOnBleWriteErrorListener(new OnBleWriteErrorListener() {
            @Override
            public void onWriteError() {
                log(TAG, "onWriteError: ");
                MidiloggerLibrary.logTag("BLE", "onWriteError!!!");
                // Passing false clears the saved address, so the detach that follows finds nothing
                // to reconnect to.
                disconnect(false);
            }
        });
    }

    private void checkAttached(String devAddress) {
        // Runs after each half attaches. For example, if input arrives first, outputDevice is
        // still null and nothing happens; when output arrives, both are set and the link is
        // attached.
        if (bleConnection != null && bleConnection.inputDevice != null && bleConnection.outputDevice != null) {
            isConnected = true;
            if (midiDeviceEventListener != null) {
                midiDeviceEventListener.onAttached();
            }
            attach(bleConnection);
            // A successful attach ends any reconnect cycle and saves the address, which makes the
            // next system drop eligible for a retry.
            if (devAddress != null) {
                reconnect = false;
                reconnectTimes = 0;
                saveConnectedAddress(devAddress);
            }
        }
    }

    private void checkDetached(boolean system) {
        // Any half detaching marks the link not connected at once, but the detach and the
        // reconnect wait until both halves are gone.
        isConnected = false;
        if (bleConnection != null && bleConnection.inputDevice == null && bleConnection.outputDevice == null) {
            log(TAG, "checkDetached: times[" + reconnectTimes + "]reconnect[" + reconnect + "]system[" + system + "]");
            if (midiDeviceEventListener != null) {
                midiDeviceEventListener.onDetached();
            }
            detach(bleConnection);
            tryReconnect(system);
        }
    }

    private void tryReconnect(boolean system) {
        log(TAG, "start tryReconnect: system[" + system + "]times[" + reconnectTimes + "]saved[" + getSavedConnectedAddress() + "]");
        // Worked case: a system drop with a saved address and reconnectTimes 0 raises the count to
        // 1 and asks the provider to reconnect. If that attempt drops again, 1 is not below the
        // limit, so the else branch resets both values and no retry follows. A non-system drop
        // sets reconnect to false, so the first branch changes nothing and the count is kept.
        reconnect = system;
        if (reconnectTimes < MAX_RECONNECT_TIMES && !TextUtils.isEmpty(getSavedConnectedAddress())) {
            //reconnect for system disconnect
            if (reconnect) {
                reconnectTimes++;
                log(TAG, "tryReconnect: " + reconnectTimes);
                if (bleMidiCentralProvider != null) {
                    bleMidiCentralProvider.tryReconnect(getSavedConnectedAddress());
                }
            }
        } else {
            //reset values to default
            reconnectTimes = 0;
            reconnect = false;
        }
    }


    private void initConnection() {
        bleConnection = new BleConnection();
    }

    private void reset() {
        if (bleMidiCentralProvider != null) {
            // The provider is terminated before its listeners are removed, and then every field is
            // returned to its initial state, so init must run again before the manager can be
            // used.
            bleMidiCentralProvider.terminate();
            bleMidiCentralProvider.setOnMidiDeviceAttachedListener(null);
            bleMidiCentralProvider.setOnMidiDeviceDetachedListener(null);
            bleMidiCentralProvider.setOnBleMidiDeviceEventListener(null);
            bleMidiCentralProvider.setOnBleMidiDataListener(null);
            bleMidiCentralProvider.setOnBleWriteErrorListener(null);
        }
        bleMidiCentralProvider = null;
        bleConnection = null;
        midiInputDevice = null;
        midiOutputDevice = null;
        isConnected = false;
        reconnectTimes = 0;
        reconnect = false;
    }

    private void saveConnectedAddress(String devAddress) {
        BleUtils.saveConnectedBleDevice(context, devAddress);
    }

    private String getSavedConnectedAddress() {
        return BleUtils.getSavedConnectedAddress(context);
    }

    /**
     * Holds the two device halves that the manager's listeners set and clear. validated starts
     * true and isValidated returns it; resume and suspend do nothing.
     */
    private static class BleConnection implements Connection {
        MidiOutputDevice outputDevice = null;
        MidiInputDevice inputDevice = null;
        boolean validated = true;

        @Override
        public void sendMsg(byte[] data) {
            // Data sent while the output half is missing, for example between one half detaching
            // and the other, is dropped with only a log.
            if (outputDevice == null) {
                log(TAG, "sendMsg:outputDevice is null?ignore!!! ====================" +
                        " ");
                return;
            }
            long prefix = 0;
            if (data.length > 6) {
                prefix |= data[0];
                prefix = prefix + 256;
                prefix = (prefix << 32);
                prefix = prefix | (((long) data[1]) << 24);
                prefix = prefix | (((long) data[2]) << 16);
                prefix = prefix | (((long) data[3]) << 8);
                prefix = prefix | ((long) data[4]);
            }
            if (prefix == MIDI_SYSTEM_EXCLUSIVE_PREFIX) {
                outputDevice.transferData(data);
            } else {
                outputDevice.transferData(data);
            }
        }

        @Override
        public boolean isValidated() {
            return validated;
        }

        @Override
        public int getType() {
            // Identifies this link as a Bluetooth connection to the rest of the connection
            // framework.
            return Constants.ConnectType.BLUETOOTH;
        }

        @Override
        public void resume() {

        }

        @Override
        public void suspend() {

        }


    }

}
