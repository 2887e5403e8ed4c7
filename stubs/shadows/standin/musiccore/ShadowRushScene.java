/*
 * Stand-in for the natives of RushScene in the Cocos2d-x engine (a host program this repo does
 * not hold): a Robolectric shadow that keeps what each call is given.
 */
package standin.musiccore;

import com.soltevo.musiccore.app.RushScene;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RushScene.class)
public class ShadowRushScene extends EngineObjectShadow {

    @Implementation
    protected void createScene(String str) {
        keep("createScene", str);
    }
}
