/*
 * Stand-in for the natives of MidiRecorderInterface in the Cocos2d-x engine (a host program this repo does
 * not hold): a Robolectric shadow that keeps what each call is given.
 */
package standin.musiccore;

import com.soltevo.musiccore.app.MidiRecorderInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiRecorderInterface.class)
public class ShadowMidiRecorderInterface extends EngineObjectShadow {

    @Implementation
    protected void playMidi(String wavFileName) {
        keep("playMidi", wavFileName);
    }

    @Implementation
    protected void stopPlayMidi() {
        keep("stopPlayMidi");
    }

    @Implementation
    protected void saveMidi(String midiFilename) {
        keep("saveMidi", midiFilename);
    }

    @Implementation
    protected void stopSaveMidi() {
        keep("stopSaveMidi");
    }

    @Implementation
    protected void replayMidi() {
        keep("replayMidi");
    }
}
