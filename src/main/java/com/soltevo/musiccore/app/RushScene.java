/*
 * Native hooks that create a scene from a string and return its result as text.
 */
package com.soltevo.musiccore.app;

public class RushScene {
	native public void createScene(String str);
	native public String getPlayResult();
}
