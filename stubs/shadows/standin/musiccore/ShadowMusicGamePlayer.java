/*
 * Stand-in for the natives of MusicGamePlayer in the Cocos2d-x engine (a host program this repo does
 * not hold): a Robolectric shadow that keeps what each call is given.
 */
package standin.musiccore;

import com.soltevo.musiccore.app.MusicGamePlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MusicGamePlayer.class)
public class ShadowMusicGamePlayer extends EngineObjectShadow {

    @Implementation
    protected void createScene(String asi, String filename) {
        keep("createScene", asi, filename);
    }

    @Implementation
    protected void play() {
        keep("play");
    }

    @Implementation
    protected void stop() {
        keep("stop");
    }
}
