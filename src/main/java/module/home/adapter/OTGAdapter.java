/*
 * Lists a USB drive's photo and video files grouped under creation-date headers, and lets each row
 * start a download, retry a failed one, or delete a completed item. A download goes through
 * download (privacy and storage-permission checks), then realDownload (free-space check, progress
 * dialog, status set to Downloading, progress listener), and then OTGDownloader. Progress reaches
 * refresh, which on completion points matching saved MVMedia records at the local file and then
 * updates the dialog or list on the UI thread. stopDownload lets the back key or a caller cancel
 * the first downloading item after confirmation.
 */
package module.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bootstrap.appContainer.AppConst;
import bootstrap.appContainer.AppStorageManager;

import com.madv360.madv.R;
import com.madv360.madv.media.MVMedia;
import com.madv360.madv.media.MVMediaManager;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;

import java.util.Date;
import java.util.List;

import module.home.udisk.OTGHelper;
import module.home.udisk.OTGMedia;
import module.home.udisk.dl.OTGDListener;
import module.home.udisk.dl.OTGDownloader;
import module.utils.DateUtil;
import module.utils.DialogUtil;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.EventHelper;
import uikit.component.MyProgressDialog;
import uikit.component.PrivacyManager;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BaseListAdapter;
import uikit.component.base.BottomTextDialog;

public class OTGAdapter extends BaseListAdapter<OTGMedia> implements MVMediaManager.MediaDownloadStatusListener {

    private final String TAG = "Feng@OTGAdapter";

    /**
     * Progress dialog of the current download; realDownload replaces it on each start, and refresh
     * and the cancel confirmation dismiss it.
     */
    private MyProgressDialog mDownloadingDialog;

    /**
     * Registers with the shared MVMediaManager for download events, though both callbacks of that
     * interface do nothing here.
     */
    public OTGAdapter(Context context) {
        super(context);
        MVMediaManager.sharedInstance().addMediaDownloadStatusListener(this);
    }

    /**
     * While true, getCount reports zero rows so the list shows nothing; getCount is the only
     * reader.
     */
    private boolean mIsSorting;

    @Override
    public int getCount() {
        return mIsSorting ? 0 : super.getCount();
    }

    @Override
    protected void fillUp(View convertView, int position) {
        final OTGMedia media = getItem(position);
        String title = DateUtil.formatDate(new Date(media.usbFile.createdAt()));
        // A header shows when the row's formatted date differs from the previous row's, so only
        // adjacent items share a header: dates A, A, B, A give headers at positions 0, 2 and 3.
        boolean isTitle = position == 0 || !Util.isAllNotEmptyAndEquals(title, DateUtil.formatDate(new Date(getItem(position - 1).usbFile.createdAt())));
        getViewById(convertView, R.id.rl_title).setVisibility(isTitle ? View.VISIBLE : View.GONE);
        if (isTitle)
            getTextViewById(convertView, R.id.tv_title, title);

        final OTGMedia.Status status = media.curStatus;
        ImageView ivAlbum = (ImageView) getViewById(convertView, R.id.iv_album);
        final ImageView ivStatus = (ImageView) getViewById(convertView, R.id.iv_status);
        ProgressBar pb = (ProgressBar) getViewById(convertView, R.id.pb_download);
        TextView tvStatus = (TextView) getViewById(convertView, R.id.tv_status);

        ivAlbum.setImageResource(media.type == 0 ? R.drawable.img_otg_photo : R.drawable.img_otg_video);
        getTextViewById(convertView, R.id.tv_name, media.usbFile.getName());
        ivStatus.setOnClickListener(null);
        if (status == OTGMedia.Status.None) {
            ivStatus.setImageResource(R.drawable.down_black);
        } else if (status == OTGMedia.Status.Downloading) {
            ivStatus.setImageResource(R.drawable.paused_black);
        } else if (status == OTGMedia.Status.Completed) {
            ivStatus.setImageResource(R.drawable.delete_black);
        } else if (status == OTGMedia.Status.Error) {
            ivStatus.setImageResource(R.drawable.again_black);
        }

        // The switch uses the status captured when the row was bound, not the media's live status,
        // so after a status change the row must be rebound for a click to act on it; clicks while
        // Downloading do nothing, and cancelling goes through stopDownload.
        ivStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (status) {
                    case None:
                        download(media);
                        break;
                    case Completed:
                        BottomTextDialog.obtain(mContext)
                                .content(R.string.madv_confirm_on_delete)
                                .title(R.string.system_remider_text)
                                .positive(R.string.delete)
                                .positive(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The row is removed and the event posted only after
                                        // OTGHelper reports a successful delete; otherwise the row
                                        // stays and a retry toast shows.
                                        if (OTGHelper.getInstance().delete(media)) {
                                            delete(media);
                                            EventHelper.post(10064);
                                        } else {
                                            ToastUtil.toastShow(R.string.delete_fail_pls_retry);
                                        }
                                    }
                                })
                                .show();
                        break;
                    case Error:
                        download(media);
                        break;
                    case Downloading:
                        break;
                }
            }
        });

        long size = media.length;
        long downloadSize = media.downloadedLength;
        boolean isDownStatus = status == OTGMedia.Status.Downloading;
        pb.setVisibility(isDownStatus ? View.VISIBLE : View.GONE);
        // Whole percent by integer division, e.g. 50 of 200 bytes gives 25; a zero length shows 0
        // instead of dividing by zero.
        pb.setProgress((int) (size > 0 ? downloadSize * 100 / size : 0));
        // Shows "downloaded/total" while downloading and only the total size in every other state.
        tvStatus.setText(isDownStatus ? FilesUtils.formatFileSize(downloadSize) + "/" + FilesUtils.formatFileSize(size) : FilesUtils.formatFileSize(size));
    }


    @Override
    protected int getItemLayoutResId(int viewType) {
        return R.layout.item_media_otg;
    }

    /**
     * Without privacy consent this only shows the declaration and returns, so the user must tap
     * again afterwards. Missing storage permissions bring up a non-cancelable explanation whose
     * agree button requests them, and realDownload runs only once they are granted. mContext must
     * be an Activity here and in refresh, since both cast it.
     */
    private void download(final OTGMedia media) {
        if (!PrivacyManager.getInstance().isAllOK()) {
            PrivacyManager.getInstance().checkDeclareAndItems(mContext);
            return;
        }
        boolean all = PermissionsManager.getInstance().hasAllPermissions(mContext, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
        if (!all) {
            BottomTextDialog.obtain(mContext).content(R.string.permission_content_storage)
                    .title(R.string.system_remider_text).positive(R.string.agree)
                    .negative(R.string.disagree).cancelAble(false)
                    .positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult((Activity) mContext
                                    , new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                    , new PermissionsResultAction() {
                                        @Override
                                        public void onGranted() {
                                            realDownload(media);
                                        }

                                        @Override
                                        public void onDenied(String permission) {
                                            DialogUtil.showStoragePermissionDenyDialog(mContext);
                                        }
                                    });
                        }
                    }).show();

        } else {
            realDownload(media);
        }
    }

    private void realDownload(final OTGMedia media) {
        long spaceLeft = AppStorageManager.getExternalStorageUsableSpace();
        // Free space must cover the whole file plus the AppConst margin: a 300 MB file with margin
        // M needs at least 300 MB + M usable.
        if (spaceLeft < media.length + AppConst.sMinLeftSpaceForDownload) {
            BottomTextDialog.obtain(mContext)
                    .content(R.string.no_more_usable_space)
                    .title(R.string.system_remider_text)
                    .show();
            return;
        }

        mDownloadingDialog = new MyProgressDialog(mContext);
        // Releasing the back key while this media downloads asks to cancel through stopDownload;
        // any other key returns false so the dialog's default handling applies.
        mDownloadingDialog.mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK 
                        && event.getAction() == KeyEvent.ACTION_UP
                        && media.curStatus == OTGMedia.Status.Downloading) {
                    return stopDownload();
                }

                return false;
            }
        });
        mDownloadingDialog.show();
        mDownloadingDialog.setDialogText("0%");
        // Set before the downloader starts so stopDownload and the back-key handler find this item
        // as Downloading.
        media.curStatus = OTGMedia.Status.Downloading;
        media.listener = new OTGDListener() {
            // Refreshes only when the whole percent changes: a 1000-byte file fed 1-byte chunks
            // refreshes once every 10 chunks.
            int lastPercent = 0;

            @Override
            public void onDownloadSizeChanged(long total, long current) {
                media.downloadedLength = current;
                // A zero recorded length gives no percent, so the dialog stays at 0%.
                int percent = media.length > 0 ? (int) (media.downloadedLength * 100 / media.length) : 0;
                // Completed is set before the percent check so the refresh fired by reaching 100%
                // takes the completion branch.
                if (total == current) media.curStatus = OTGMedia.Status.Completed;
                if (lastPercent != percent) {
                    refresh(media);
                    lastPercent = percent;
                }
            }

            @Override
            public void onError(String err) {
                media.curStatus = OTGMedia.Status.Error;
                refresh(media);
            }
        };

        OTGDownloader.getInstance().start(media);
    }

    /**
     * Record updates run on the calling thread; all dialog and list changes are posted to the UI
     * thread.
     */
    private void refresh(final OTGMedia media) {
        if (media.curStatus == OTGMedia.Status.Completed) {
            // Saved camera media are keyed by their on-camera path, so point the matching records at the local copy
            String dummyRemotePath = "/tmp/SD0/" + media.wholePath;
            // The local file's size is stored as both size and downloaded size, so the records
            // read as fully downloaded.
            long size = Util.getFileSize(media.localPath);

            List<MVMedia> medias = MVMedia.querySavedMedias(media.uuid
                    , dummyRemotePath, null);
            if (Util.isNotEmpty(medias)) {
                for (MVMedia mv : medias) {
                    // Only records without a valid local file are repointed; ones that already
                    // have a local copy are left untouched.
                    if (Util.isNotValidFile(mv.getLocalPath())) {
                        mv.setLocalPath(media.localPath);
                        mv.setSize(size);
                        mv.setDownloadedSize(size);
                        // Records of media type 0 are marked stitched, all others unstitched.
                        boolean isStitched = mv.getMediaType() == 0;
                        Log.e(TAG, "otg download finish =-> " + isStitched);
                        mv.setIsStitched(isStitched);
                        mv.save();
                    }
                }
            }
        }

        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                // Skips the UI work once the activity is closing, so no dialog is touched on a
                // finishing window.
                if (((Activity) mContext).isFinishing()) {
                    return;
                }

                if (media.curStatus == OTGMedia.Status.Completed) {
                    MyProgressDialog.dismiss(mDownloadingDialog);
                    // Rebinding the rows shows the delete icon and makes the row's click act on
                    // Completed.
                    notifyDataSetChanged();
                } else if (media.curStatus == OTGMedia.Status.Downloading) {
                    int percent = (int) (media.downloadedLength * 100 / media.length);
                    mDownloadingDialog.setDialogText(String.format("%s%%", percent));
                } else if (media.curStatus == OTGMedia.Status.Error) {
                    MyProgressDialog.dismiss(mDownloadingDialog);
                    BottomTextDialog.obtain(mContext)
                            .content(R.string.download_fail_pls_retry)
                            .title(R.string.system_remider_text)
                            .show();
                }
            }
        });
    }

    /**
     * Finds the first item marked Downloading and shows a confirmation, returning true; with none
     * it returns false, which lets the back-key handler fall through. The status is checked again
     * at tap time because the download may have finished or failed while the dialog was open;
     * Downloading and Error are both reset to None with zero progress.
     */
    public boolean stopDownload() {
        OTGMedia dMedia = null;
        for (OTGMedia media : mData) {
            if (media.curStatus == OTGMedia.Status.Downloading) {
                dMedia = media;
                break;
            }
        }

        if (dMedia != null) {
            final OTGMedia finalDMedia = dMedia;
            BottomTextDialog.obtain(mContext).content(R.string.are_u_sure_cancel_download).title(R.string.system_remider_text).positive(R.string.ok).positive(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (finalDMedia.curStatus == OTGMedia.Status.Downloading || finalDMedia.curStatus == OTGMedia.Status.Error) {
                        OTGDownloader.getInstance().delete(finalDMedia);
                        finalDMedia.curStatus = OTGMedia.Status.None;
                        finalDMedia.downloadedLength = 0;
                        MyProgressDialog.dismiss(mDownloadingDialog);
                    }
                }
            }).show();
            return true;
        }

        return false;
    }

    @Override
    public void didDownloadStatusChange(MVMedia mvMedia, int downloadStatus, int errCode) {

    }

    @Override
    public void didDownloadProgressChange(MVMedia mvMedia, long progress, long tot) {

    }
}
