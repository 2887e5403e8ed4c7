/*
 * Stand-in for the natives of PraticePlayer in the Cocos2d-x engine (a host program this repo does
 * not hold): a Robolectric shadow that keeps what each call is given.
 */
package standin.musiccore;

import com.soltevo.musiccore.app.PraticePlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PraticePlayer.class)
public class ShadowPraticePlayer extends EngineObjectShadow {

    @Implementation
    protected void startPratice(int type, int track, int hand, int[] notes, int startIndex, int endIndex, int tempo, int repeat, int callback) {
        keep("startPratice", type, track, hand, notes, startIndex, endIndex, tempo, repeat, callback);
    }

    @Implementation
    protected void stop() {
        keep("stop");
    }
}
