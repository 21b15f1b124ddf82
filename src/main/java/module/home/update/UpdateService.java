/*
 * Handles each start request as one download. onStartCommand reads the extras, places the target
 * file under the storage manager's download dir and downloads it in a background task. The task's
 * callback acts by type, then stops the service for that request's startId. The download writes a
 * ".part" file first and renames it only after the whole body has been read.
 */
package module.home.update;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import bootstrap.appContainer.AppStorageManager;

import foundation.helper.SystemInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import module.model.BackgroundTaskHelper;

/**
 * Downloads an update named by the extras download_url and download_type (0 the app, 1 camera
 * firmware, 2 remoter firmware). The app is offered for install when it is in; firmware files go
 * to MadV/download/bin/ under the URL's file name, and their version (download_name) and file name
 * are recorded for UpdateChecker.
 */
public class UpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = intent.getStringExtra("download_url");
        // A missing type counts as 0, the app.
        final int type = intent.getIntExtra("download_type", 0);
        final String name = intent.getStringExtra("download_name");
        // Type 0 goes to /MadV/download/, and any other value, not only 1 and 2, goes to
        // /MadV/download/bin/.
        String dir = AppStorageManager.getDownloadDir() + (type == 0 ? "/MadV/download/" : "/MadV/download/bin/");
        // The file is named after the URL's last path segment, so a URL path ending in
        // /fw/update.bin saves update.bin.
        final File file = new File(dir, Uri.parse(url).getLastPathSegment());
        BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<Boolean>() {
            @Override
            public Boolean run() {
                return download(url, file);
            }
        }, new BackgroundTaskHelper.Callback1<Boolean>() {
            @Override
            public void onCall(Boolean ok) {
                // On failure nothing is offered for install or recorded, and the service still
                // stops below.
                if (ok) {
                    if (type == 0) {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(install);
                    } else if (type == 1) {
                        SystemInfo.setLocalVersionName(UpdateService.this, name);
                        SystemInfo.setLocalFWFileName(UpdateService.this, file.getName());
                    } else if (type == 2) {
                        SystemInfo.setLocalRWVersionName(UpdateService.this, name);
                        SystemInfo.setLocalRWFileName(UpdateService.this, file.getName());
                    }
                }
                // stopSelf with this startId stops the service only if no later start request has
                // arrived, so a newer download keeps running.
                stopSelf(startId);
            }
        });
        // If the process is killed, the service is not restarted and the download is not retried.
        return START_NOT_STICKY;
    }

    /**
     * The file gets its name only when it is whole, so a broken download never counts as done.
     */
    private static boolean download(String url, File file) {
        File part = new File(file.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            // Any status other than 200 fails before the part file is created; finally still
            // disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            // The result is renameTo's own, so a failed rename reports failure and the target name
            // stays absent.
            return part.renameTo(file);
        } catch (IOException e) {
            // An I/O error drops the partial file, so the next attempt starts from nothing.
            part.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
