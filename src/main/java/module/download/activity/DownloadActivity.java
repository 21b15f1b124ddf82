/*
 * Lists the media that the shared media manager is downloading, each row with a name, a percentage
 * bar and either a size text or a retry text. The screen registers as the manager's download
 * listener in onCreate and takes itself off in onDestroy, so the two must stay paired. A status
 * change reads the manager's list again into the adapter, while a progress change only redraws the
 * rows from each media's own sizes. Tapping a row whose media has failed asks the manager to start
 * that media's download again.
 */
package module.download.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.madv360.madv.R;
import com.madv360.madv.media.MVMedia;
import com.madv360.madv.media.MVMediaManager;

import foundation.helper.FilesUtils;

import java.util.ArrayList;

import uikit.component.BaseActivity;
import uikit.component.base.BaseListAdapter;

/**
 * The media being downloaded, each with its progress. A failed one downloads again on a tap.
 */
public class DownloadActivity extends BaseActivity implements MVMediaManager.MediaDownloadStatusListener {

    private DownloadAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        mAdapter = new DownloadAdapter(this);
        // The list is copied, so the adapter keeps its own list and later changes to the manager's
        // list reach it only through setData.
        mAdapter.setData(new ArrayList<MVMedia>(MVMediaManager.sharedInstance().getDownloadingMedias()));
        ((ListView) getViewById(R.id.lv_download)).setAdapter(mAdapter);
        MVMediaManager.sharedInstance().addMediaDownloadStatusListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MVMediaManager.sharedInstance().removeMediaDownloadStatusListener(this);
    }

    @Override
    public void didDownloadStatusChange(MVMedia media, int status, int errorCode) {
        // Done media leave the manager's list, so the list is taken again.
        mAdapter.setData(new ArrayList<MVMedia>(MVMediaManager.sharedInstance().getDownloadingMedias()));
    }

    @Override
    public void didDownloadProgressChange(MVMedia media, long downloadedSize, long totalSize) {
        // Progress only redraws: rows read the sizes from the same media objects, so no new list
        // is needed.
        mAdapter.notifyDataSetChanged();
    }

    private static class DownloadAdapter extends BaseListAdapter<MVMedia> {

        DownloadAdapter(Context context) {
            super(context);
        }

        @Override
        protected void fillUp(View convertView, int position) {
            final MVMedia media = getItem(position);
            getTextViewById(convertView, R.id.tv_name, media.getFileNameFromRemotePath());
            ((ProgressBar) getViewById(convertView, R.id.pb_download)).setProgress((int) (media.getSize() > 0 ? media.getDownloadedSize() * 100 / media.getSize() : 0));
            // Status 5 is the only one this row treats as failed.
            boolean failed = media.getDownloadStatus() == 5;
            getTextViewById(convertView, R.id.tv_status, failed ? mContext.getString(R.string.download_fail_pls_retry)
                    : FilesUtils.formatFileSize(media.getDownloadedSize()) + "/" + FilesUtils.formatFileSize(media.getSize()));
            // Other rows get a null listener, so a retry listener set for a failed media does not
            // stay on a row view that is filled up again for another media.
            convertView.setOnClickListener(failed ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MVMediaManager.sharedInstance().startDownloadSample(media);
                }
            } : null);
        }

        @Override
        protected int getItemLayoutResId(int viewType) {
            return R.layout.item_download;
        }
    }
}
