/*
 * Stand-in for the natives of HDPianoFollower in the Cocos2d-x engine (a host program this repo does
 * not hold): a Robolectric shadow that keeps what each call is given.
 */
package standin.musiccore;

import com.soltevo.musiccore.app.HDPianoFollower;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HDPianoFollower.class)
public class ShadowHDPianoFollower extends EngineObjectShadow {

    @Implementation
    protected void create(String filename, float tempo) {
        keep("create", filename, tempo);
    }

    @Implementation
    protected void setTime(float second) {
        keep("setTime", second);
    }
}
