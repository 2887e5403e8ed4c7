/*
 * Stand-in for the natives of MidiFollowerInterface in the Cocos2d-x engine (a host program this repo does
 * not hold): a Robolectric shadow that keeps what each call is given.
 */
package standin.musiccore;

import com.soltevo.musiccore.app.MidiFollowerInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiFollowerInterface.class)
public class ShadowMidiFollowerInterface extends EngineObjectShadow {

    @Implementation
    protected void create(String appDir) {
        keep("create", appDir);
    }

    @Implementation
    protected void setTime(float seconds) {
        keep("setTime", seconds);
    }
}
