/*
 * Java face of a native MIDI file object, held as a long handle. The three static factories build
 * the native object from a path, from bytes, or empty, and return null when native code gives a
 * zero handle. Every instance method passes the handle straight to native code and returns its
 * result. The static block loads the midi-utils library when the class is first initialized.
 */
package com.soltevo.midi_utils;

public class MidiFile {

    /**
     * 1024 * 1024 * 2 = 2,097,152 bytes; this class itself never checks it.
     */
    public final static int FILE_SIZE_LIMIT = 1024 * 1024 * 2;

    private final static long NULL_HANDLE = 0;
    private long nativeHandle = NULL_HANDLE;

    /**
     * Private, so instances come only from the factories and always start with a non-zero handle.
     */
    private MidiFile(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public static MidiFile readFromFile(String path) {
        long handle = nativeReadFromFile(path);
        if (handle == NULL_HANDLE) {
            return null;
        }

        return new MidiFile(handle);
    }

    public static MidiFile readFromData(byte[] data) {
        long handle = nativeReadFromData(data);
        if (handle == NULL_HANDLE) {
            return null;
        }

        return new MidiFile(handle);
    }

    public static MidiFile createEmptyFileForWrite() {
        long handle = nativeCreateEmptyFile();
        if (handle == NULL_HANDLE) {
            return null;
        }

        return new MidiFile(handle);
    }

    /**
     * Afterwards the handle is 0, and any further call passes 0 to native code.
     */
    public void release() {
        nativeRelease(nativeHandle);
        nativeHandle = NULL_HANDLE;
    }

    public int load(byte[] data) {
        return nativeLoad(nativeHandle, data);
    }

    public int appendEvent(MidiEvent event) {
        // Passes the event's whole data array with its track and tick; the write cursor plays no
        // part, so bytes that were never pushed are sent as well.
        return nativeAppendEvent(nativeHandle, event.data, event.track, event.tick);
    }

    public int save(String path) {
        return nativeSave(nativeHandle, path);
    }

    public int getTrackNumber() {
        return nativeGetTrackNumber(nativeHandle);
    }

    /**
     * The events come back as MidiEvent objects that native code builds.
     */
    public MidiEvent[] getTrack(int trackNumber) {
        return nativeGetTrack(nativeHandle, trackNumber);
    }

    public long getAllEventsCount() {
        return nativeGetAllEventsCount(nativeHandle);
    }

    /**
     * The ticks-per-quarter value is only read and written through native code.
     */
    public int getTPQ() {
        return nativeGetTPQ(nativeHandle);
    }

    public int setTPQ(int tpq) {
        return nativeSetTPQ(nativeHandle, tpq);
    }

    private static native long nativeReadFromFile(String path);

    private static native long nativeReadFromData(byte[] data);

    private static native long nativeCreateEmptyFile();

    private static native void nativeRelease(long nativeHandle);

    private static native int nativeLoad(long nativeHandle, byte[] data);

    private static native int nativeAppendEvent(long nativeHandle, byte[] data, int track, int tick);

    private static native int nativeSave(long nativeHandle, String path);

    private static native int nativeGetTrackNumber(long nativeHandle);

    private static native MidiEvent[] nativeGetTrack(long nativeHandle, int trackNumber);

    private static native long nativeGetAllEventsCount(long nativeHandle);

    private static native int nativeGetTPQ(long nativeHandle);

    private static native int nativeSetTPQ(long nativeHandle, int tpq);

    static {
        System.loadLibrary("midi-utils");
    }
}
