/*
 * Runs a job on a new thread per call and posts its result back through a Handler on the main
 * looper, so the callback may touch views.
 */
package module.model;

import android.os.Handler;
import android.os.Looper;

public class BackgroundTaskHelper {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Runs func off the main thread and hands its result to callback on the main thread.
     */
    public static <T> void exec(final Func<T> func, final Callback1<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If func throws, the exception ends this thread and callback is never called.
                final T result = func.run();
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCall(result);
                    }
                });
            }
        }).start();
    }

    public interface Func<T> {
        T run();
    }

    public interface Callback1<T> {
        void onCall(T t);
    }
}
