/*
 * Stand-in for the natives of MidiPlayerInterface in the Cocos2d-x engine (a host program this repo does
 * not hold): a Robolectric shadow that keeps what each call is given.
 */
package standin.musiccore;

import com.soltevo.musiccore.app.MidiPlayerInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiPlayerInterface.class)
public class ShadowMidiPlayerInterface extends EngineObjectShadow {

    @Implementation
    protected void create(String midiFilename) {
        keep("create", midiFilename);
    }

    @Implementation
    protected void start() {
        keep("start");
    }

    @Implementation
    protected void play() {
        keep("play");
    }

    @Implementation
    protected void pause() {
        keep("pause");
    }
}
