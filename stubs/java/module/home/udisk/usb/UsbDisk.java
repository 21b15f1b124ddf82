// Stand-in for a USB mass-storage disk plugged into the phone (OTG): the disk is the folder that
// the system property otg_disk_dir names (default: usb_disk in the app's files folder).
package module.home.udisk.usb;

import android.content.Context;

import java.io.File;

public class UsbDisk {

    private final File mRoot;

    private UsbDisk(File root) {
        mRoot = root;
    }

    public static UsbDisk obtain(Context context) {
        return new UsbDisk(new File(System.getProperty("otg_disk_dir", new File(context.getFilesDir(), "usb_disk").getPath())));
    }

    public UsbFile getRootDirectory() {
        return new UsbFile(mRoot, "");
    }
}
