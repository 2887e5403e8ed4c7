/*
 * Native hooks that create a scene from two strings, then play or stop it.
 */
package com.soltevo.musiccore.app;

public class MusicGamePlayer {
	native public void createScene(String asi, String filename);
	native public void play();
	native public void stop();
}
