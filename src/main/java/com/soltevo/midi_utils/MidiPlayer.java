/*
 * Drives a native MIDI player through a handle that is created lazily. initWithFilePath or
 * initWithData creates the handle if needed and loads the song, keeping the listener only when
 * loading succeeds. The transport and query methods then forward to native code. Player events
 * reach the listener through the private onEvent, and deinit frees the handle so that a later init
 * creates a new one. The static block loads midi-utils before any native call.
 */
package com.soltevo.midi_utils;

public class MidiPlayer {

    private final static long NULL_HANDLE = 0;

    public final static int DEFAULT_FIXED_TEMPO = 120;
    public final static int DEFAULT_BEAT_UNIT   = 4;

    private long nativeHandle = NULL_HANDLE;
    private MidiPlayerEventListener eventListener;

    public MidiPlayer() {
    }

    /**
     * A null listener fails before any native work. The field is cleared first, so a failed load
     * keeps no listener from an earlier success and later events go nowhere.
     */
    public boolean initWithFilePath(String filePath, MidiPlayerEventListener eventListener) {
        if (eventListener == null) {
            return false;
        }

        initHandle();

        boolean success = nativeInitWithFilePath(nativeHandle, filePath);
        this.eventListener = null;
        if (success) {
            this.eventListener = eventListener;
        }

        return success;
    }

    public boolean initWithData(byte[] data, MidiPlayerEventListener eventListener) {
        if (eventListener == null) {
            return false;
        }

        initHandle();

        boolean success = nativeInitWithData(nativeHandle, data);
        this.eventListener = null;
        if (success) {
            this.eventListener = eventListener;
        }

        return success;
    }

    /**
     * Once the handle is 0, further calls do nothing; the listener reference stays set.
     */
    public void deinit() {
        if (nativeHandle != NULL_HANDLE) {
            nativeReleaseHandle(nativeHandle);
            nativeHandle = NULL_HANDLE;
        }
    }

    /**
     * Both values go to native code unchecked; the DEFAULT_ constants are not applied anywhere in
     * this class.
     */
    public int setTempo(int bpm, int beatUnit) {
        return nativeSetTempo(nativeHandle, bpm, beatUnit);
    }

    public int getBPM() {
        return nativeGetBPM(nativeHandle);
    }

    public int getBeatUnit() {
        return nativeGetBeatUnit(nativeHandle);
    }

    public int play() {
        return nativePlay(nativeHandle);
    }

    public int pause() {
        return nativePause(nativeHandle);
    }

    public int stop() {
        return nativeStop(nativeHandle);
    }

    public int seek(double time) {
        return nativeSeek(nativeHandle, time);
    }

    /**
     * Divides by 1000.0 before calling native code; e.g. 1500 is passed as 1.5, the same value
     * seek(1.5) would send.
     */
    public int seek(long time) {
        return nativeSeek(nativeHandle, time / 1000.0);
    }

    public int process(double frameTime) {
        return nativeProcess(nativeHandle, frameTime);
    }

    /**
     * Uses the same 1/1000 scaling as seek(long): a frameTime of 16 is passed as 0.016.
     */
    public int process(long frameTime) {
        return nativeProcess(nativeHandle, frameTime / 1000.0);
    }

    public double getDuration() {
        return nativeGetDuration(nativeHandle);
    }

    public double getCurrentTime() {
        return nativeGetCurrentTime(nativeHandle);
    }

    public int getState() {
        return nativeGetState(nativeHandle);
    }

    /**
     * Forwards to the listener only when a successful init kept one, passing this player, the
     * event code and the events along.
     */
    private void onEvent(int event, MidiEvent[] events) {
        if (eventListener != null) {
            eventListener.onEvent(this, event, events);
        }
    }

    /**
     * Reuses an existing handle, so a second init loads into the same native object.
     */
    private void initHandle() {
        if (nativeHandle == NULL_HANDLE) {
            nativeHandle = nativeCreateHandle();
        }
    }

    static {
        System.loadLibrary("midi-utils");
    }

    /**
     * An instance native method, so native code receives this player object along with the call.
     */
    private native long nativeCreateHandle();

    private static native void nativeReleaseHandle(long handle);

    private static native boolean nativeInitWithFilePath(long handle, String filePath);

    private static native boolean nativeInitWithData(long handle, byte[] data);

    private static native int nativeSetTempo(long handle, int bpm, int beatUnit);

    private static native int nativeGetBPM(long handle);

    private static native int nativeGetBeatUnit(long handle);

    private static native int nativePlay(long handle);

    private static native int nativePause(long handle);

    private static native int nativeStop(long handle);

    private static native int nativeSeek(long handle, double seekTime);

    private static native int nativeProcess(long handle, double frameTime);

    private static native double nativeGetDuration(long handle);

    private static native double nativeGetCurrentTime(long handle);

    private static native int nativeGetState(long handle);

    public static final class Event {
        public final static int PLAY        = 0;
        public final static int PAUSE       = 1;
        public final static int PROCESS     = 2;
        public final static int STOP        = 3;
        public final static int SEEK_BEGIN  = 4;
        public final static int SEEK_END    = 5;
    }

    public static final class State {
        public final static int PLAYING    = 0;
        public final static int PAUSED     = 1;
        public final static int STOPED     = 2;

    }
}
