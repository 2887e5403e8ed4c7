/*
 * Stand-in for the natives of KaraScene in the Cocos2d-x engine (a host program this repo does
 * not hold): a Robolectric shadow that keeps what each call is given.
 */
package standin.musiccore;

import com.soltevo.musiccore.app.KaraScene;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KaraScene.class)
public class ShadowKaraScene extends EngineObjectShadow {

    @Implementation
    protected void createScene(String mid, String lrc, String effect_ktv) {
        keep("createScene", mid, lrc, effect_ktv);
    }

    @Implementation
    protected void stop() {
        keep("stop");
    }
}
