/*
 * Keeps a single watcher for USB disks, tied to the one activity that registered it. On an attach
 * broadcast it walks the disk's whole folder tree, makes an OTGMedia for each photo or video file,
 * sorts them newest first and opens OTGActivity, which reads the list through getMedias. On any
 * other broadcast the list is replaced with an empty one. A file whose local copy already exists
 * with the same length starts out as completed.
 */
package module.home.udisk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import com.madv360.madv.media.MVMediaManager;

import foundation.helper.SystemInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import module.home.udisk.usb.UsbDisk;
import module.home.udisk.usb.UsbFile;

import uikit.component.Util;

/**
 * Watches for a USB disk: when one is attached its photos and videos are listed, newest first,
 * and the OTG screen opens on them.
 */
public class OTGHelper {

    /**
     * One shared instance, so the receiver, its activity and the media list are the same for every
     * caller.
     */
    private static final OTGHelper INSTANCE = new OTGHelper();

    private BroadcastReceiver mReceiver;
    private Activity mActivity;
    private List<OTGMedia> mMedias = new ArrayList<OTGMedia>();

    public static OTGHelper getInstance() {
        return INSTANCE;
    }

    public void register(final Activity activity) {
        // A second call from the activity that is already registered does nothing; for any other
        // activity a new receiver is made and stored.
        if (mReceiver != null && activity == mActivity) {
            return;
        }
        mActivity = activity;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    // The list is built with the activity passed to register, and a new list
                    // replaces the field rather than changing the old one.
                    mMedias = listMedias(activity);
                    Util.startActivity(activity, OTGActivity.class);
                } else {
                    // The disk is gone: its list is dropped.
                    mMedias = new ArrayList<OTGMedia>();
                }
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        activity.registerReceiver(mReceiver, filter);
    }

    /**
     * Only the activity that registered the receiver takes it off.
     */
    public void unRegister(Activity activity) {
        // A call from any other activity, or when nothing is registered, leaves the receiver in
        // place.
        if (mReceiver != null && activity == mActivity) {
            activity.unregisterReceiver(mReceiver);
            mReceiver = null;
            mActivity = null;
        }
    }

    /**
     * The media of the disk last attached.
     */
    public List<OTGMedia> getMedias() {
        // The list is returned as it is, not copied; a later attach or detach swaps the field, so
        // a list already handed out keeps its old contents.
        return mMedias;
    }

    /**
     * Deletes the media's file on the disk; true when it is gone.
     */
    public boolean delete(OTGMedia media) {
        // Only the file on the disk is deleted; any copy on the phone stays.
        return media.usbFile.delete();
    }

    private List<OTGMedia> listMedias(Context context) {
        List<OTGMedia> medias = new ArrayList<OTGMedia>();
        addMedias(UsbDisk.obtain(context).getRootDirectory(), SystemInfo.getCameraSerialID(context), medias);
        Collections.sort(medias, new Comparator<OTGMedia>() {
            @Override
            public int compare(OTGMedia a, OTGMedia b) {
                // b is compared before a, so a larger createdAt comes first: a file created at 200
                // sorts ahead of one created at 100.
                return Long.compare(b.usbFile.createdAt(), a.usbFile.createdAt());
            }
        });
        return medias;
    }

    private void addMedias(UsbFile dir, String uuid, List<OTGMedia> medias) {
        for (UsbFile file : dir.listFiles()) {
            if (file.isDirectory()) {
                addMedias(file, uuid, medias);
                continue;
            }
            // Names are lower-cased under Locale.US, so "IMG.JPG" matches ".jpg" whatever the
            // device's language.
            String name = file.getName().toLowerCase(Locale.US);
            // "clip.MOV" becomes "clip.mov" and gets type 1, while "notes.txt" gets -1 and is
            // skipped below.
            int type = name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") ? 0
                    : name.endsWith(".mp4") || name.endsWith(".mov") ? 1 : -1;
            if (type == -1) {
                continue;
            }
            OTGMedia media = new OTGMedia();
            media.usbFile = file;
            media.type = type;
            media.length = file.getLength();
            media.wholePath = file.getPath();
            // The local path is the media dir plus the bare file name, so files with the same name
            // in different folders on the disk map to the same local path.
            media.localPath = new File(MVMediaManager.getMediaDir(), file.getName()).getPath();
            // Every media from one walk gets the same camera serial ID.
            media.uuid = uuid;
            // A full copy on the phone already counts as downloaded.
            if (Util.isValidFile(media.localPath) && Util.getFileSize(media.localPath) == media.length) {
                // In every other case the status stays at its default, None.
                media.curStatus = OTGMedia.Status.Completed;
            }
            medias.add(media);
        }
    }
}
