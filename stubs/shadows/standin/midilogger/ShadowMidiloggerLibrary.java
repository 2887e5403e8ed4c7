/*
 * Stand-in for the JNA library "midilogger" (a prebuilt binary this repo does not hold): a
 * Robolectric shadow of MidiloggerLibrary that skips loading the library and writes each logTag
 * line to the Android log under the tag given.
 */
package standin.midilogger;

import android.util.Log;

import com.pelnonor.midilogger.MidiloggerLibrary;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiloggerLibrary.class)
public class ShadowMidiloggerLibrary {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void logTag(String tag, String msg) {
        Log.i(tag, msg);
    }
}
