/*
 * Wraps one named SharedPreferences file, opened in private mode, with boolean reads and writes
 * and long writes.
 */
package uikit.component;

import android.content.Context;
import android.content.SharedPreferences;

public class SPHelper {

    private SharedPreferences mPreferences;

    public static SPHelper obtain(Context context, String name) {
        SPHelper helper = new SPHelper();
        helper.mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return helper;
    }

    public boolean getBoolean(String key, boolean def) {
        return mPreferences.getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a getBoolean right
        // after sees the new value.
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public void setLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }
}
