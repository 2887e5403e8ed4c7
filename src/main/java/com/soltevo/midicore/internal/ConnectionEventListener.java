/*
 * Callbacks a manager fires when a connection appears, disappears or delivers MIDI bytes, each
 * naming the manager.
 */
package com.soltevo.midicore.internal;

public interface ConnectionEventListener {
    void onAttached(BaseConnectionMgr mgr, Connection con);
    void onDetached(BaseConnectionMgr mgr, Connection con);
    void onMidiData(BaseConnectionMgr mgr, Connection con, byte[] data);
}
