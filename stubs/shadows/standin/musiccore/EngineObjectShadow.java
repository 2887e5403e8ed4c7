/*
 * Stand-in for the Cocos2d-x engine behind com.soltevo.musiccore.app (a host program this repo does
 * not hold): the state its shadows share, the values each native call was last given.
 */
package standin.musiccore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EngineObjectShadow {

    /** Native method name -> the arguments of its last call (empty for calls without any). */
    public final Map<String, List<Object>> given = new HashMap<>();

    protected void keep(String method, Object... values) {
        given.put(method, Arrays.asList(values));
    }
}
