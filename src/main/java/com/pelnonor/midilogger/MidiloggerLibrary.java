/*
 * Binds the static native methods below to the native "midilogger" library through JNA, so logging
 * and recording calls go straight to native code. init passes a root directory and two callbacks
 * that receive native string pointers, one for a written log file path and one for an error
 * message.
 */
package com.pelnonor.midilogger;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue"})
public class MidiloggerLibrary implements Library {

    public static final String JNA_LIBRARY_NAME     = "midilogger";
    public static final NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(JNA_LIBRARY_NAME);

    static {
        // Runs when the class loads, so a missing library fails the first use of this class.
        Native.register(MidiloggerLibrary.class, JNA_NATIVE_LIB);
    }

    public static native void init(String rootDir, FileCallback logWriteCallback, ErrorCallback errorCallback);

    public static native int getSocketPort();

    public static native void logMsg(String msg);

    public static native void logTag(String tag, String msg);

    public static native void startRecord();

    public static native void stopRecord();

    public interface ErrorCallback extends Callback {
        void apply(Pointer message);
    }

    public interface FileCallback extends Callback {
        void apply(Pointer path);
    }
}
