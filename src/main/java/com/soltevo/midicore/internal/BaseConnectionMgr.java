/*
 * Holds the listener list shared by connection managers and fans out attach, detach and
 * incoming-data events to every registered listener in registration order, passing itself as the
 * manager. Subclasses supply the connections through getConnectionCount and getConnection, which
 * the default suspend and resume walk by index.
 */
package com.soltevo.midicore.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseConnectionMgr implements ConnectionMgrInterface {
    /**
     * ArrayList allows duplicates, so a listener added twice is notified twice, and remove drops
     * only one copy.
     */
    private List<ConnectionEventListener> eventListeners = new ArrayList<ConnectionEventListener>();

    protected Context context;

    protected BaseConnectionMgr(Context context) {
        this.context = context;
    }

    public void suspend() {
        for (int i = 0; i < getConnectionCount(); i++ ) {
            getConnection(i).suspend();
        }
    }

    public void resume() {
        for (int i = 0; i < getConnectionCount(); i++ ) {
            getConnection(i).resume();
        }
    }

    public void addMidiEventListener(ConnectionEventListener listener) {
        eventListeners.add(listener);
    }

    public void removeMidiEventListener(ConnectionEventListener listener) {
        eventListeners.remove(listener);
    }

    public void clearEventListeners() {
        eventListeners.clear();
    }

    protected void attach(Connection con) {
        // Listeners must not add or remove listeners from inside a callback, because the for-each
        // iterator over the ArrayList can then throw ConcurrentModificationException.
        for (ConnectionEventListener listener: eventListeners) {
            listener.onAttached(this, con);
        }
    }

    protected void detach(Connection con) {
        for (ConnectionEventListener listener: eventListeners) {
            listener.onDetached(this, con);
        }
    }

    protected void receiveMidiData(Connection con, byte[] data) {
        for (ConnectionEventListener listener: eventListeners) {
            listener.onMidiData(this, con, data);
        }
    }
}
