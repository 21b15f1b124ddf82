/*
 * Formats a count of seconds as a clock string, adding an hours field only once there is at least
 * one whole hour.
 */
package foundation.helper;

import java.util.Locale;

public class TimeUtil {

    /**
     * "01:05" under an hour, "1:01:05" from an hour on.
     */
    public static String secToTime(int seconds) {
        int hours = seconds / 3600;
        // For 3725 seconds, hours is 1, minutes is 125 / 60 = 2 and secs is 5, so the result is
        // "1:02:05".
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
