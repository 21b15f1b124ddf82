package com.madv360.madv.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor {

    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2);

    /**
     * Runs the task off the main thread after its delay.
     */
    public static void execute(final Task task) {
        EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        }, task.mDelayMs, TimeUnit.MILLISECONDS);
    }

    public abstract static class Task {

        private final long mDelayMs;

        /**
         * The id and serial name the task for its callers; only the delay changes how it runs.
         */
        public Task(String id, long delayMs, String serial) {
            mDelayMs = delayMs;
        }

        public abstract void execute();
    }
}
