/*
 * Contract for one MIDI link that can be paused, resumed and sent raw bytes.
 */
package com.soltevo.midicore.internal;

public interface Connection {
    void suspend();
    void resume();
    void sendMsg(byte[] data);
    boolean isValidated();
    int getType();
}
