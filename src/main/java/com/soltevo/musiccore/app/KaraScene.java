/*
 * Native hooks that build a scene from three strings and stop it.
 */
package com.soltevo.musiccore.app;

public class KaraScene {
    public native void createScene(String mid, String lrc, String effect_ktv);
    
    public native void stop();
}
