package module.home.udisk;

import module.home.udisk.dl.OTGDListener;
import module.home.udisk.usb.UsbFile;

/**
 * A photo or video on the USB disk, and the state of its copy to the phone.
 */
public class OTGMedia {

    public enum Status {
        None, Downloading, Completed, Error
    }

    public UsbFile usbFile;
    /**
     * 0 photo, 1 video.
     */
    public int type;
    public Status curStatus = Status.None;
    public long length;
    public long downloadedLength;
    public OTGDListener listener;
    /**
     * The path on the disk, from its root.
     */
    public String wholePath;
    public String localPath;
    /**
     * The camera whose card the disk is.
     */
    public String uuid;
}
