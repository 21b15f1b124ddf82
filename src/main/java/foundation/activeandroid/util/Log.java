package foundation.activeandroid.util;

/**
 * The app's log, handed on to android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
