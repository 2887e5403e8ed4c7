/*
 * Holds one static Handler for posting Runnables. init creates it on the looper of the calling
 * thread, which must be the main thread, and must come before run or runDelayed, because they
 * throw otherwise. After release they throw again until init is called once more. Null runnables
 * are ignored.
 */
package com.soltevo.framework.app;

import android.os.Handler;

public class UIThread {

    private static Handler sHandler;

    public static void init() {
        sHandler = new Handler();
    }

    public static void run(Runnable runnable) {
        if (sHandler == null) {
            throw new RuntimeException("please first call UIThread.init in main thread");
        }

        if (runnable != null) {
            sHandler.post(runnable);
        }
    }

    public static void release() {
        sHandler = null;
    }

    public static void runDelayed(Runnable runnable, long delayMillis) {
        if (sHandler == null) {
            throw new RuntimeException("please first call UIThread.init in main thread");
        }

        if (runnable != null) {
            sHandler.postDelayed(runnable, delayMillis);
        }
    }
}
