// Stand-in for a file on a USB mass-storage disk (OTG), backed by a file of the folder that
// stands in for the disk (see UsbDisk).
package module.home.udisk.usb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UsbFile {

    private final File mFile;
    private final String mPath;

    UsbFile(File file, String path) {
        mFile = file;
        mPath = path;
    }

    public String getName() {
        return mFile.getName();
    }

    /**
     * The path from the disk's root, like DCIM/a.jpg.
     */
    public String getPath() {
        return mPath;
    }

    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    public UsbFile[] listFiles() {
        File[] files = mFile.listFiles();
        UsbFile[] result = new UsbFile[files == null ? 0 : files.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new UsbFile(files[i], mPath.isEmpty() ? files[i].getName() : mPath + "/" + files[i].getName());
        }
        return result;
    }

    public long getLength() {
        return mFile.length();
    }

    /**
     * Milliseconds since 1970; the folder keeps no creation time, so this is the last change.
     */
    public long createdAt() {
        return mFile.lastModified();
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(mFile);
    }

    public boolean delete() {
        return mFile.delete();
    }
}
