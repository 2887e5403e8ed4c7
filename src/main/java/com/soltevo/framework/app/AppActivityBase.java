/*
 * Base Cocos2d-x activity that records its latest created instance for static helpers, sets up
 * UIThread, and forwards every activity result to ImagePickerUtil after the superclass handles it.
 */
package com.soltevo.framework.app;

import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Cocos Activity 基类。
 */
public class AppActivityBase extends Cocos2dxActivity {
    private static final String TAG = "AppActivityBase";

    /**
     * Weak so that the static field does not keep a destroyed activity alive. get() returns null
     * once the activity is collected.
     */
    private static WeakReference<AppActivityBase> sInstance;

    public static AppActivityBase getInstance() {
        return sInstance.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sInstance = new WeakReference<>(this);
        UIThread.init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImagePickerUtil.onImageSelected(requestCode, resultCode, data);
    }
}
