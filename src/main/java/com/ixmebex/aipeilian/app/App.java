/*
 * Sets up process-wide state when the app starts: a static reference to itself for context(), a
 * main-thread Handler, and one AppLifeCycle registered for activity callbacks. AppLifeCycle counts
 * started activities. The count moving from 0 to 1 triggers MidiDeviceMgr's foreground call, and
 * moving from 1 to 0 triggers its background call. MidiDeviceMgr.onAppCreate runs after the
 * callbacks are registered.
 */
package com.ixmebex.aipeilian.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Application: boots the MIDI device layer, tracks the current activity and tells the device
 * layer when the app goes to the background or comes back.
 */
public class App extends Application {

    /**
     * Set in onCreate; context() returns null before then.
     */
    private static App instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static AppLifeCycle appLifeCycle;

    public static Context context() {
        return instance;
    }

    public static AppLifeCycle getAppLifeCycle() {
        return appLifeCycle;
    }

    /**
     * On the main thread the task runs inline and finishes before this returns; on any other
     * thread it is posted and this returns at once.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appLifeCycle = new AppLifeCycle();
        // Registered before MidiDeviceMgr.onAppCreate, so the counter is already in place for the
        // first activity.
        registerActivityLifecycleCallbacks(appLifeCycle);
        MidiDeviceMgr.onAppCreate(this);
    }

    @Override
    public void onTerminate() {
        MidiDeviceMgr.onAppTerminate();
        super.onTerminate();
    }

    /* 记录当前Activity，按已启动的Activity数判断前后台 */
    public static class AppLifeCycle implements ActivityLifecycleCallbacks {
        private Activity currentActivity;
        /**
         * Number of activities between onActivityStarted and onActivityStopped; 0 means no
         * activity is visible.
         */
        private int startedCount;

        public Activity getCurrentActivity() {
            return currentActivity;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment, so only the 0 to 1 step counts. Moving from activity A to B starts B
            // before A stops, so the count goes 1, 2, 1 and neither MidiDeviceMgr call is made.
            if (startedCount++ == 0) {
                MidiDeviceMgr.onAppEnterForeground();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Resume also sets it, so returning to an earlier activity points the reference back
            // at the one in front.
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--startedCount == 0) {
                MidiDeviceMgr.onAppEnterBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Clears only when the destroyed activity is the tracked one, so destroying a
            // background activity leaves the front one in place.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    }
}
