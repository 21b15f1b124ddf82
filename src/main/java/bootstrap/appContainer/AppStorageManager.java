package bootstrap.appContainer;

import android.os.Environment;

public class AppStorageManager {

    /**
     * The root of the external storage; downloads go into folders below it.
     */
    public static String getDownloadDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static long getExternalStorageUsableSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
