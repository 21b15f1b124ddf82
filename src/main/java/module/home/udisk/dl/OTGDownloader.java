package module.home.udisk.dl;

import com.madv360.madv.common.BackgroundExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import module.home.udisk.OTGMedia;

/**
 * Copies media of the USB disk to their local path, off the main thread, telling the media's
 * listener how far it got.
 */
public class OTGDownloader {

    private static final OTGDownloader INSTANCE = new OTGDownloader();

    private final Set<OTGMedia> mCancelled = Collections.synchronizedSet(new HashSet<OTGMedia>());

    public static OTGDownloader getInstance() {
        return INSTANCE;
    }

    public void start(final OTGMedia media) {
        mCancelled.remove(media);
        BackgroundExecutor.execute(new BackgroundExecutor.Task("otg_download", 0L, "otg_download") {
            @Override
            public void execute() {
                copy(media);
            }
        });
    }

    private void copy(OTGMedia media) {
        File file = new File(media.localPath);
        file.getParentFile().mkdirs();
        long current = 0;
        try (InputStream in = media.usbFile.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1 && !mCancelled.contains(media)) {
                out.write(buffer, 0, count);
                current += count;
                media.listener.onDownloadSizeChanged(media.length, current);
            }
        } catch (IOException e) {
            file.delete();
            if (!mCancelled.contains(media)) {
                media.listener.onError(e.getMessage());
            }
        }
        // A copy stopped by delete leaves no partial file.
        if (mCancelled.remove(media)) {
            file.delete();
        }
    }

    /**
     * Stops the copy of this media and deletes what it wrote.
     */
    public void delete(OTGMedia media) {
        mCancelled.add(media);
        new File(media.localPath).delete();
    }
}
