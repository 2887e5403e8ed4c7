/*
 * Pairs USB MIDI input and output devices reported by a UsbMidiDriver into connections and relays
 * their events to the base class listeners. The overridden attach callbacks put each device into
 * the first connection missing that direction, or append a new one, and announce a connection only
 * once both sides are present. Input data reaches the driver's own onMidiData, which finds the
 * owning connection and forwards the bytes. Detach callbacks clear the device's slot and drop a
 * connection once both slots are empty.
 */
package com.soltevo.midicore.internal;

import android.content.Context;

import com.soltevo.midicore.Constants;

import java.util.ArrayList;

import jp.selronia.driver.midi.device.MidiInputDevice;
import jp.selronia.driver.midi.device.MidiOutputDevice;
import jp.selronia.driver.midi.util.UsbMidiDriver;

public class KshojUSBConnectionMgr extends BaseConnectionMgr {

    private UsbMidiDriver usbMidiDriver = null;
    /**
     * Indexes handed out by getConnection shift whenever checkReleaseConnection removes an entry;
     * the 2 is only an initial capacity, not a limit.
     */
    private ArrayList<KshojUSBConnection> connections = new ArrayList<KshojUSBConnection>(2);

    /**
     * Only an output device whose USB vendor ID equals this value marks its connection as
     * validated.
     */
    private static final int VALID_VENDOR_ID = 0xa67;

    public KshojUSBConnectionMgr(Context context) {
        super(context);

        usbMidiDriver = new UsbMidiDriver(context) {
            @Override
            public void onMidiInputDeviceAttached(MidiInputDevice midiInputDevice) {
                // Registers the driver itself as the data listener, so bytes from this device
                // arrive in the onMidiData override below.
                midiInputDevice.setMidiEventListener(this);

                KshojUSBConnection con = makeConnection(midiInputDevice);
                // onAttached fires only if this input completed a pair with an output already
                // waiting; a lone input waits for a later output.
                checkConnectionAttach(con);
            }

            @Override
            public void onMidiOutputDeviceAttached(MidiOutputDevice midiOutputDevice) {
                KshojUSBConnection con = makeConnection(midiOutputDevice);
                // validated follows the output device alone; attaching an input never changes it.
                con.validated = midiOutputDevice.usbDevice.getVendorId() == VALID_VENDOR_ID;
                checkConnectionAttach(con);
            }

            @Override
            public void onMidiInputDeviceDetached(MidiInputDevice midiInputDevice) {
                midiInputDevice.setMidiEventListener(null);

                // An input detach only clears its slot and may release the connection; listeners
                // hear onDetached only from the output side.
                int index = breakConnection(midiInputDevice);
                if (index != -1) {
                    checkReleaseConnection(index);
                }
            }

            @Override
            public void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice) {
                int index = breakConnection(midiOutputDevice);
                if (index != -1) {
                    // The connection is fetched and announced before checkReleaseConnection may
                    // remove it, while the index still points at it.
                    KshojUSBConnection con = connections.get(index);
                    detach(con);

                    checkReleaseConnection(index);
                }
            }

            // MidiEventListener
            @Override
            public void onMidiData(MidiInputDevice sender, int cable, byte[] data) {
                // Data from an input that no connection holds any more is dropped.
                KshojUSBConnection con = findConnection(sender);
                if (con != null) {
                    receiveMidiData(con, data);
                }
            }
        };
    }

    @Override
    public void open() {
        // check midi usb
        usbMidiDriver.open();
    }

    @Override
    public void close() {
        usbMidiDriver.close();
    }

    @Override
    public int getConnectionCount() {
        return connections.size();
    }

    @Override
    public final Connection getConnection(int index) {
        // Out-of-range indexes, negative ones included, give null rather than throwing.
        if (index >= 0 && index < connections.size()) {
            return connections.get(index);
        }

        return null;
    }

    /**
     * Replaces the base per-connection loop and hands suspension to the driver instead.
     */
    @Override
    public void suspend() {
        usbMidiDriver.suspend();
    }

    @Override
    public void resume() {
        usbMidiDriver.resume();
    }

    // methods of connections
    private KshojUSBConnection makeConnection(MidiInputDevice midiInputDevice) {
        // First fit: with connections [input+output, output only], a new input joins the second
        // entry rather than creating a third.
        for (KshojUSBConnection con: connections) {
            if (con.idev == null) {
                con.idev = midiInputDevice;
                return con;
            }
        }

        KshojUSBConnection con = new KshojUSBConnection();
        con.idev = midiInputDevice;
        connections.add(con);
        return con;
    }

    private KshojUSBConnection makeConnection(MidiOutputDevice midiOutputDevice) {
        for (KshojUSBConnection con: connections) {
            if (con.odev == null) {
                con.odev = midiOutputDevice;
                return con;
            }
        }

        KshojUSBConnection con = new KshojUSBConnection();
        con.odev = midiOutputDevice;
        connections.add(con);
        return con;
    }

    /**
     * Returns the index of the connection that held the device, or -1 when none did.
     */
    private int breakConnection(MidiOutputDevice midiOutputDevice) {
        int index = -1;

        // index is incremented before the comparison so the first element is 0; only the first
        // connection holding this device is cleared.
        for (KshojUSBConnection con: connections) {
            ++index;

            if (con.odev == midiOutputDevice) {
                con.odev = null;
                return index;
            }
        }

        return -1;
    }

    private int breakConnection(MidiInputDevice midiInputDevice) {
        int index = -1;

        for (KshojUSBConnection con: connections) {
            ++index;

            if (con.idev == midiInputDevice) {
                con.idev = null;
                return index;
            }
        }

        return -1;
    }

    private KshojUSBConnection findConnection(MidiInputDevice midiInputDevice) {
        for (KshojUSBConnection con: connections) {
            if (con.idev == midiInputDevice) {
                return con;
            }
        }

        return null;
    }

    private void checkConnectionAttach(KshojUSBConnection con) {
        if (con.idev != null && con.odev != null) {
            this.attach(con);
        }
    }

    private void checkReleaseConnection(int index) {
        KshojUSBConnection con = connections.get(index);
        // A half-empty connection stays in the list so the next attach of the missing kind can
        // refill it.
        if (con.idev == null && con.odev == null) {
            connections.remove(index);
        }
    }

    /**
     * One input/output pair; either field may be null while the connection is half-formed.
     */
    private static class KshojUSBConnection implements Connection {
        MidiOutputDevice odev = null;
        MidiInputDevice idev = null;

        boolean validated = false;

        @Override
        public void suspend() {
            idev.suspend();
            odev.suspend();
        }

        @Override
        public void resume() {
            idev.resume();
            odev.resume();
        }

        @Override
        public void sendMsg(byte[] data) {
            // Messages of six bytes or fewer always go out as system common messages, and every
            // send here uses cable 0.
            boolean systemExclusive = false;

            // messages starting with F0 00 20 2B 69 are sent as system exclusive
            if (data.length > 6) {
                // Adding 256 turns the signed byte F0, read as -16, back into 240 before it is
                // shifted into the top of the 40-bit prefix; the next four bytes fill the lower 32
                // bits.
                long prefix = data[0] + 256;
                prefix <<= 32;
                prefix |= data[1] << 24;
                prefix |= data[2] << 16;
                prefix |= data[3] << 8;
                prefix |= data[4];

                if (prefix == 0xf000202b69L) {
                    systemExclusive = true;
                }
            }

            if (systemExclusive) {
                odev.sendMidiSystemExclusive(0, data);
            } else {
                odev.sendMidiSystemCommonMessage(0, data);
            }
        }

        @Override
        public boolean isValidated() {
            return validated;
        }

        @Override
        public int getType() {
            return Constants.ConnectType.USB;
        }
    }
}
