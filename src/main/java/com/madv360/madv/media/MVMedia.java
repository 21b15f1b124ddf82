/*
 * Maps one media item to a row of the MVMedia table through Model, whose public fields are the
 * columns. A remote item is known by cameraUUID plus remotePath, and localPath tells its saved
 * copies apart. querySavedMedias finds the earlier rows, and obtainDownloadedOrThisMedia uses it
 * so that a fresh, unsaved instance can be traded for a row whose file is already on the phone.
 */
package com.madv360.madv.media;

import android.text.TextUtils;

import foundation.activeandroid.Model;
import foundation.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

import uikit.component.Util;

/**
 * A media file of a camera (or a sample of the server), with its local copy and download state.
 * The public fields are the columns of its table.
 */
public class MVMedia extends Model implements Serializable {

    public String cameraUUID;
    public String remotePath;
    public String localPath;
    public long size;
    public long downloadedSize;
    /**
     * 0 image, 1 video.
     */
    public int mediaType;
    /**
     * Seconds.
     */
    public int videoDuration;
    public String thumbnailImagePath;
    public boolean isStitched;
    /**
     * 0 none, 1 waiting, 2 downloading, 3 paused, 4 done, 5 error.
     */
    public int downloadStatus;
    public boolean inProcessing;

    /**
     * A null localPath drops that condition and returns every saved row of the remote item;
     * otherwise all three columns must match. Select.where binds the arguments as text, so a null
     * uuid or remotePath is matched as the string "null".
     */
    public static List<MVMedia> querySavedMedias(String uuid, String remotePath, String localPath) {
        if (localPath == null) {
            return new Select().from(MVMedia.class).where("cameraUUID = ? AND remotePath = ?", uuid, remotePath).execute();
        }
        return new Select().from(MVMedia.class).where("cameraUUID = ? AND remotePath = ? AND localPath = ?", uuid, remotePath, localPath).execute();
    }

    public boolean isEqualRemoteMedia(MVMedia media) {
        // TextUtils.equals counts two nulls as equal, so two records with no uuid and no path are
        // the same remote media. Id and localPath play no part.
        return media != null && TextUtils.equals(cameraUUID, media.cameraUUID) && TextUtils.equals(remotePath, media.remotePath);
    }

    /**
     * The saved record of this remote media whose local file is there, else this media.
     */
    public MVMedia obtainDownloadedOrThisMedia() {
        // Rows are tried in query order and the first one whose file passes Util.isValidFile wins,
        // so a row whose file was deleted is skipped.
        for (MVMedia media : querySavedMedias(cameraUUID, remotePath, null)) {
            if (Util.isValidFile(media.localPath)) {
                return media;
            }
        }
        return this;
    }

    public String getFileNameFromRemotePath() {
        // Keeps what follows the last slash: "a/b/c.mp4" gives "c.mp4". With no slash, lastIndexOf
        // is -1 and the whole path comes back. A trailing slash gives an empty name.
        return remotePath.substring(remotePath.lastIndexOf('/') + 1);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public String getThumbnailImagePath() {
        return thumbnailImagePath;
    }

    public void setIsStitched(boolean isStitched) {
        this.isStitched = isStitched;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public boolean isInProcessing() {
        return inProcessing;
    }
}
