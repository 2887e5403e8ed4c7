/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity (a host program that this repo does not
 * hold): a plain Activity, so the app's Cocos base activity can start without the engine.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * The body is empty. Unlike the engine's class, it loads no native library and creates no GL view.
 */
public class Cocos2dxActivity extends Activity {
}
