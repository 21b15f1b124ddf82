/*
 * Static helpers for null-safe emptiness checks, version comparison, starting activities, reading
 * ints from bytes, file checks and view visibility.
 */
package uikit.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import bootstrap.appContainer.App;

import java.io.File;
import java.util.Collection;

public class Util {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    /**
     * With no arguments the loop does not run and the result is true.
     */
    public static boolean isAllNotEmpty(String... strings) {
        for (String s : strings) {
            if (isEmpty(s)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAllNotEmptyAndEquals(String a, String b) {
        // Two empty or null strings give false, since both must be non-empty before equals is
        // asked.
        return isAllNotEmpty(a, b) && a.equals(b);
    }

    /**
     * Compares dotted version names part by part as numbers; a missing part counts as 0.
     * Returns a positive number when a is newer, 0 when equal, negative when older.
     */
    public static int compareVersion(String a, String b) {
        // split takes a regex, so the dot is escaped. Example: "1.10" against "1.9" compares 1
        // with 1, then 10 with 9, and returns 1; "2.0" against "2" pads the missing part with 0
        // and returns 0. A part that is not a number throws NumberFormatException.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? Long.parseLong(pa[i].trim()) : 0;
            long vb = i < pb.length ? Long.parseLong(pb[i].trim()) : 0;
            if (va != vb) {
                return va > vb ? 1 : -1;
            }
        }
        return 0;
    }

    public static void startActivity(Context context, Class<?> clazz) {
        context.startActivity(new Intent(context, clazz));
    }

    public static void startActivityToWebPage(Activity activity, String title, String url, String data) {
        // Passes null as the download URL.
        startActivityToWebPage(activity, title, url, data, null);
    }

    public static void startActivityToWebPage(Activity activity, String title, String url, String data, String downloadUrl) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.WEBTITLE, title);
        intent.putExtra(WebViewActivity.WEBURL, url);
        intent.putExtra(WebViewActivity.WEBDATA, data);
        intent.putExtra(WebViewActivity.DOWNLOAD_URL, downloadUrl);
        activity.startActivity(intent);
    }

    /**
     * Reads four bytes from offset as an int, most significant byte first when bigEndian,
     * least significant first otherwise.
     */
    public static int byteArrayToInt(byte[] bytes, int offset, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // With bytes 01 02 03 04 from offset, big endian reads them in order for 0x01020304,
            // and little endian reads index 3 down to 0 for 0x04030201. The 0xff mask keeps a byte
            // above 0x7f from sign-extending.
            int b = bytes[offset + (bigEndian ? i : 3 - i)] & 0xff;
            value = (value << 8) | b;
        }
        return value;
    }

    public static long getFileSize(String path) {
        // File.length gives 0 for a missing file, so a missing and an empty file look the same
        // here.
        return isEmpty(path) ? 0 : new File(path).length();
    }

    /**
     * An existing, non-empty file.
     */
    public static boolean isValidFile(String path) {
        // isFile rules out a directory that reports a length above 0.
        return getFileSize(path) > 0 && new File(path).isFile();
    }

    public static boolean isNotValidFile(String path) {
        return !isValidFile(path);
    }

    public static String getString(int resId) {
        return App.getContext().getString(resId);
    }

    public static void showViewsOrGone(boolean show, View... views) {
        for (View view : views) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public static <T> T getFirstObject(T[] objects, T def) {
        // Returns def for a null or empty array.
        return objects != null && objects.length > 0 ? objects[0] : def;
    }
}
