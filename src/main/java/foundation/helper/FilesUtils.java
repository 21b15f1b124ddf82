package foundation.helper;

import java.util.Locale;

public class FilesUtils {

    /**
     * Bytes under 1 KB as "512 B", larger sizes with one decimal: "1.5 KB", "2.0 MB", "1.2 GB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
