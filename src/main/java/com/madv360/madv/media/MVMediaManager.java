/*
 * Lists the server's sample media and downloads them on background threads, reporting each status
 * and progress step to listeners on the main thread. startDownloadSample lists the media and
 * queues downloadSample, which streams the file into the media folder. changeStatus saves each
 * status on the calling thread, then posts it to the main thread, where a finished media leaves
 * the in-progress list. Listeners are called from posted runnables, each working on a copy of the
 * list.
 */
package com.madv360.madv.media;

import bootstrap.appContainer.App;
import bootstrap.appContainer.AppStorageManager;

import com.madv360.madv.R;
import com.madv360.madv.common.BackgroundExecutor;
import com.madv360.madv.common.UiThreadExecutor;

import foundation.activeandroid.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads media and tells its listeners, on the main thread, how each download goes.
 */
public class MVMediaManager {

    private static final String TAG = "MVMediaManager";
    /**
     * The camera uuid the samples of the server are saved under.
     */
    private static final String SAMPLE_UUID = "sample";

    /**
     * Made eagerly, so every caller shares one listener list and one in-progress list.
     */
    private static final MVMediaManager INSTANCE = new MVMediaManager();

    private final List<MediaDownloadStatusListener> mListeners = new ArrayList<MediaDownloadStatusListener>();
    /**
     * The media started and not done yet; changed on the main thread only.
     */
    private final List<MVMedia> mDownloadingMedias = new ArrayList<MVMedia>();

    public static MVMediaManager sharedInstance() {
        return INSTANCE;
    }

    public void addMediaDownloadStatusListener(MediaDownloadStatusListener listener) {
        // Adding a listener twice keeps one entry, so it hears each event once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeMediaDownloadStatusListener(MediaDownloadStatusListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The sample media of the server, each as its saved download when that is on the phone.
     * Blocking; empty when the server can't be reached.
     */
    public List<MVMedia> getSampleMedias() {
        List<MVMedia> medias = new ArrayList<MVMedia>();
        try (InputStream in = new URL(App.getContext().getString(R.string.server_base_url) + "samples/list").openStream()) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // body. An entry that lacks url, type, size, duration or thumbnail_url throws
            // JSONException, which ends the loop and leaves the items parsed so far.
            JSONArray list = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                MVMedia media = new MVMedia();
                media.cameraUUID = SAMPLE_UUID;
                media.remotePath = item.getString("url");
                media.mediaType = item.getInt("type");
                media.size = item.getLong("size");
                media.videoDuration = item.getInt("duration");
                media.thumbnailImagePath = item.getString("thumbnail_url");
                // The saved row brings back its local path and status when its file exists;
                // otherwise the unsaved object is added.
                medias.add(media.obtainDownloadedOrThisMedia());
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "no sample list: " + e);
        }
        return medias;
    }

    public List<MVMedia> getDownloadingMedias() {
        // The live list, not a copy, so readers see later changes.
        return mDownloadingMedias;
    }

    /**
     * The folder that downloaded media are saved in.
     */
    public static File getMediaDir() {
        return new File(AppStorageManager.getDownloadDir(), "media");
    }

    /**
     * Downloads the sample (its remote path is its URL on the server) into the media folder:
     * status 1, 2, then 4 (5 on error, or when the file came short), the record saved at each step.
     */
    public void startDownloadSample(final MVMedia media) {
        // A second call for a listed media adds no duplicate but still queues another download.
        if (!mDownloadingMedias.contains(media)) {
            mDownloadingMedias.add(media);
        }
        changeStatus(media, 1, 0);
        BackgroundExecutor.execute(new BackgroundExecutor.Task("download_sample", 0L, "download_sample") {
            @Override
            public void execute() {
                downloadSample(media);
            }
        });
    }

    private void downloadSample(final MVMedia media) {
        // No resume: the count restarts at zero and the file is written again from the start.
        media.downloadedSize = 0;
        changeStatus(media, 2, 0);
        File file = new File(getMediaDir(), media.getFileNameFromRemotePath());
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(media.remotePath).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("http " + conn.getResponseCode());
            }
            // A Content-Length replaces the listed size only when the server sends one; when it is
            // unknown (-1), the listed size stays and is what the end check uses.
            if (conn.getContentLengthLong() > 0) {
                media.size = conn.getContentLengthLong();
            }
            file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    media.downloadedSize += count;
                    // Copied, because downloadedSize keeps growing before the posted runnable
                    // runs; media.size is read when it runs.
                    final long downloaded = media.downloadedSize;
                    UiThreadExecutor.runTask("", new Runnable() {
                        @Override
                        public void run() {
                            for (MediaDownloadStatusListener listener : new ArrayList<MediaDownloadStatusListener>(mListeners)) {
                                listener.didDownloadProgressChange(media, downloaded, media.size);
                            }
                        }
                    }, 0);
                }
            }
            // Example: a size of 1,000,000 with a stream ending at 900,000 throws here, so the
            // partial file is deleted and status 5 is saved. localPath is set only once this check
            // passes.
            if (media.downloadedSize != media.size) {
                throw new IOException("cut short at " + media.downloadedSize + " of " + media.size);
            }
            media.localPath = file.getPath();
            changeStatus(media, 4, 0);
        } catch (IOException e) {
            // Any I/O error, a non-200 reply among them, deletes the partial file and reports
            // errorCode -1.
            file.delete();
            changeStatus(media, 5, -1);
        }
    }

    private void changeStatus(final MVMedia media, final int status, final int errorCode) {
        media.downloadStatus = status;
        // Saved before the post, so a listener that reads the table sees the new status.
        media.save();
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (status == 4) {
                    // Only status 4 removes the media; after statuses 1, 2 and 5 it stays listed.
                    mDownloadingMedias.remove(media);
                }
                for (MediaDownloadStatusListener listener : new ArrayList<MediaDownloadStatusListener>(mListeners)) {
                    listener.didDownloadStatusChange(media, status, errorCode);
                }
            }
        }, 0);
    }

    public interface MediaDownloadStatusListener {

        void didDownloadStatusChange(MVMedia media, int status, int errorCode);

        void didDownloadProgressChange(MVMedia media, long downloadedSize, long totalSize);
    }
}
