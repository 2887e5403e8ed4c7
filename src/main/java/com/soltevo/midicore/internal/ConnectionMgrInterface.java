/*
 * Lifecycle and index-based lookup of the connections a manager owns.
 */
package com.soltevo.midicore.internal;

public interface ConnectionMgrInterface {
    void open();
    void close();

    Connection getConnection(int index);
    int getConnectionCount();
}
