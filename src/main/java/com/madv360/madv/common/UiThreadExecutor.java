package com.madv360.madv.common;

import android.os.Handler;
import android.os.Looper;

public class UiThreadExecutor {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Runs the task on the main thread after delayMs.
     */
    public static void runTask(String id, Runnable task, long delayMs) {
        HANDLER.postDelayed(task, delayMs);
    }
}
