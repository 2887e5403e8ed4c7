/*
 * Writes each message to Android's warning log under the caller's tag and to the logger library.
 */
package jp.selronia.blemidi.util;

import android.util.Log;

import com.pelnonor.midilogger.MidiloggerLibrary;

public final class LogUtils {

    public static void log(String tag, String info) {
        Log.w(tag, info);
        // The caller's tag is ignored here; every entry goes under the fixed "BLE" tag.
        MidiloggerLibrary.logTag("BLE", info);
    }
}
