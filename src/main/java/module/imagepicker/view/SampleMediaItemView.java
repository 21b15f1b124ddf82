/*
 * Shows one media item as a square tile with its thumbnail, a video duration badge, a download
 * progress wheel and a selection checkbox. binddata stores the media and calls refreshMode, which
 * picks the tile's look and click behaviour from the media's download status and from whether
 * LocalVideoSelectedDataCenter is in selecting mode. The tile is refreshed from three sources:
 * MVMediaManager download callbacks, EventHelper messages handled in onEvent, and its own click
 * and long-click handlers, which post events that every attached tile receives. Tapping a tile
 * either opens the image or video player for a local file, or runs a privacy, permission, network
 * and confirmation dialog chain before asking MVMediaManager to download the sample.
 */
package module.imagepicker.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.madv360.android.media.PlatformUtils;
import com.madv360.madv.R;
import com.madv360.madv.connection.WiFiConnectManager;
import com.madv360.madv.media.MVMedia;
import com.madv360.madv.media.MVMediaManager;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;
import foundation.helper.NetUtil;
import foundation.helper.SystemInfo;
import foundation.helper.TimeUtil;

import module.download.activity.DownloadActivity;
import module.home.activity.ImagePlayerActivity;
import module.home.activity.VideoPlayerActivity;
import module.imagepicker.utils.CameraSelectedDataCenter;
import module.imagepicker.utils.LocalVideoSelectedDataCenter;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.EventHelper;
import uikit.component.PrivacyManager;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;
import uikit.component.base.BottomTextDialogWithSubText;
import uikit.component.progressWheel.ProgressWheel;

/**
 * Registers itself with MVMediaManager and EventHelper only while attached, so a detached tile
 * receives no download or selection updates.
 */
public class SampleMediaItemView extends SquareRelativeLayout implements MVMediaManager.MediaDownloadStatusListener {

    /**
     * Tap target for every mode; refreshMode replaces its click listeners on each call.
     */
    private SimpleDraweeView mImageView;
    /**
     * Current media; download callbacks replace it with the manager's instance when the remote
     * media matches.
     */
    private MVMedia mMvMedia;
    private ImageView mCheckBox;
    private View mMaskView;
    private ImageView mPause;
    /**
     * Kept from the constructor and used to start activities and build dialogs.
     */
    private Context mContext;
    private TextView mDuration;
    /**
     * Progress wheel whose visibility doubles as a signal: the long-click handler refuses to enter
     * selecting mode while it is visible.
     */
    private ProgressWheel mPw;
    private View mIvVideoIndicator;


    public SampleMediaItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public SampleMediaItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SampleMediaItemView(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor the children are not looked up, so every view field stays null.
        if (isInEditMode()) {
            return;
        }
        mImageView = findViewById(R.id.photo_wall_item_photo);
        mCheckBox = findViewById(R.id.photo_wall_item_cb);
        // INVISIBLE keeps the checkbox's space in the layout, while the paused branch of
        // refreshMode uses GONE.
        mCheckBox.setVisibility(INVISIBLE);
        mPw = findViewById(R.id.pw_spinner);
        mIvVideoIndicator = findViewById(R.id.iv_video_indicator);
        mMaskView = findViewById(R.id.mask);
        mPause = findViewById(R.id.photo_wall_item_pause);
        mDuration = findViewById(R.id.duration);
    }

    /**
     * Both unregistrations mirror onAttachedToWindow, so a recycled tile does not keep receiving
     * events for media it no longer shows.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventHelper.unRegister(this);
        MVMediaManager.sharedInstance().removeMediaDownloadStatusListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventHelper.register(this);
        MVMediaManager.sharedInstance().addMediaDownloadStatusListener(this);
        // Updates that arrived while detached were missed, so the stored media is rebound to bring
        // the tile back in line.
        if (mMvMedia != null) {
            binddata(mMvMedia);
        }
    }

    /**
     * Stores the media and rebuilds the whole tile; every external update funnels through here or
     * through refreshMode.
     */
    public void binddata(final MVMedia media) {
        mMvMedia = media;
        // refreshMode runs first so status-driven visibility and listeners are set before the
        // type-specific badges are applied.
        refreshMode();
        // media type 1 is video
        if (media.getMediaType() == 1) {
            mDuration.setVisibility(VISIBLE);
            mDuration.setText(TimeUtil.secToTime(media.getVideoDuration()));
            mIvVideoIndicator.setVisibility(VISIBLE);
        } else {
            mDuration.setVisibility(GONE);
            mIvVideoIndicator.setVisibility(GONE);
        }
        String thumbPath = mMvMedia.getThumbnailImagePath();
        // An empty thumbnail path leaves whatever image the view showed last.
        if (Util.isNotEmpty(thumbPath)) {
            mImageView.setImageURI(Uri.parse(thumbPath));
        }
    }

    /**
     * Chooses the tile's mode from the download status, then from the selecting flag. Statuses 1
     * and 2 show the spinning progress with a percentage; 3 and 5 show progress without text plus
     * the pause or error icon. Both groups send a tap to DownloadActivity and return early. For 0
     * and 4 the wheel is hidden; any other status leaves its visibility as it was before falling
     * into the selecting or normal branches.
     */
    public void refreshMode() {
        int downloadStatus = mMvMedia.getDownloadStatus();
        // The icon is chosen before branching, so it is already correct whenever the paused branch
        // shows mPause; status 5 gets img_download_error, every other status the pause drawable.
        mPause.setImageResource(downloadStatus == 5 ? R.drawable.img_download_error : R.drawable.across_broadcast_pause);
        if (downloadStatus == 2 || downloadStatus == 1) {
            mCheckBox.setVisibility(INVISIBLE);
            mMaskView.setVisibility(VISIBLE);
            mPw.setVisibility(VISIBLE);
            mPause.setVisibility(GONE);
            mImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(mContext, DownloadActivity.class);
                    mContext.startActivity(it);
                }
            });
            // Percentage text is shown here because no flag is passed, unlike the paused branch,
            // which passes false.
            refreshDownloadProgress(mMvMedia.getDownloadedSize(), mMvMedia.getSize());
            return;
        } else if (downloadStatus == 3
                || downloadStatus == 5) {
            mCheckBox.setVisibility(GONE);
            mMaskView.setVisibility(VISIBLE);
            mPw.setVisibility(VISIBLE);
            refreshDownloadProgress(mMvMedia.getDownloadedSize(), mMvMedia.getSize(), false);
            mPause.setVisibility(VISIBLE);
            mImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(mContext, DownloadActivity.class);
                    mContext.startActivity(it);
                }
            });
            return;
        } else if (downloadStatus == 0 || downloadStatus == 4) {
            mPw.setVisibility(GONE);
        }
        mPause.setVisibility(GONE);
        // Checked once per refresh; the click listener checks the file again, so a file deleted
        // after this point triggers a download instead of playback.
        boolean hasDownload = mMvMedia != null && Util.isValidFile(mMvMedia.getLocalPath());
        // selecting mode
        if (LocalVideoSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
            mCheckBox.setVisibility(VISIBLE);
            mImageView.setOnLongClickListener(null);
            if (LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(mMvMedia)) {
                mMaskView.setVisibility(VISIBLE);
                mCheckBox.setImageResource(R.drawable.img_check_3_sel);
            } else {
                mCheckBox.setImageResource(R.drawable.img_check_3);
                mMaskView.setVisibility(GONE);
            }
            // Toggles this media in the shared selection and updates its own visuals at once, then
            // posts 20009 so every attached tile reruns refreshMode.
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(mMvMedia)) {
                        LocalVideoSelectedDataCenter.sharedInstance().removeMedia(mMvMedia);
                        mCheckBox.setImageResource(R.drawable.img_check_3);
                        mMaskView.setVisibility(GONE);
                    } else {
                        mMaskView.setVisibility(VISIBLE);
                        LocalVideoSelectedDataCenter.sharedInstance().addMedia(mMvMedia);
                        mCheckBox.setImageResource(R.drawable.img_check_3_sel);
                    }
                    EventHelper.post(20009);
                }
            };
            mImageView.setOnClickListener(listener);
        } else {

            OnClickListener normalPlayListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both the bind-time flag and a fresh file check must pass; otherwise the tap
                    // starts the download flow.
                    if (hasDownload && Util.isValidFile(mMvMedia.getLocalPath())) {
                        playImageORVideo();
                    } else {
                        downloadMedia(mMvMedia);
                    }
                }
            };
            mImageView.setOnClickListener(normalPlayListener);

            // A long press starts selecting mode with this media already selected and posts 20007,
            // on which every attached tile reruns refreshMode and switches to checkbox mode.
            // Returning true consumes the press so the click listener does not also fire.
            mImageView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A listener left from an earlier bind can still be attached while a download
                    // is shown; the visible wheel makes it decline the press.
                    if (mPw.getVisibility() == View.VISIBLE) {
                        return false;
                    } else {
                        LocalVideoSelectedDataCenter.sharedInstance().setIsSelectingMode(true);
                        LocalVideoSelectedDataCenter.sharedInstance().addMedia(mMvMedia);
                        EventHelper.post(20007);
                        return true;
                    }
                }
            });
            mMaskView.setVisibility(GONE);
            mCheckBox.setVisibility(INVISIBLE);
        }
    }


    /**
     * Casts the view's context to Activity, so the tile must sit in an Activity-hosted hierarchy
     * or this throws ClassCastException.
     */
    public void downloadMedia(final MVMedia media) {
        final Activity context = (Activity) getContext();
        // When privacy consent is incomplete only the consent check is shown; the download is not
        // resumed afterwards, so the user must tap again.
        if (!PrivacyManager.getInstance().isAllOK()) {
            PrivacyManager
                    .getInstance().checkDeclareAndItems(context);
        } else {
            // Without both storage permissions an explanation dialog comes first, and the system
            // request runs only after the user agrees. With them, the network check and
            // confirmation run directly in the else branch.
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            boolean hasPermission =
                    PermissionsManager.getInstance().
                            hasAllPermissions(context, permissions);
            if (!hasPermission) {
                BottomTextDialog.obtain(context)
                        .content(R.string.permission_content_storage)
                        .title(R.string.system_remider_text)
                        .positive(R.string.agree)
                        .negative(R.string.disagree)
                        .cancelAble(false)
                        .positive(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(context,
                                        permissions, new PermissionsResultAction() {
                                            @Override
                                            public void onGranted() {
                                                // The same network check, size confirmation and 1080
                                                // notice as the granted-path branch below, run after
                                                // the system grants the permissions.
                                                if (!NetUtil.checkNet(SampleMediaItemView.this.getContext())) {
                                                    ToastUtil.toastShow(R.string.madv_network_error);
                                                    return;
                                                }
                                                String confirmText = mContext.getString(R.string.confirm_download_sample, FilesUtils.formatFileSize(media.getSize()));
                                                // subContent(boolean) receives true when the active
                                                // network is not Wi-Fi, so the mobile-data warning
                                                // appears only then.
                                                new BottomTextDialogWithSubText(mContext).
                                                        subContent(!WiFiConnectManager.getInstance().activeNetworkInfoIsWifi())
                                                        .subContent(R.string.current_net_is_mobile_download_will_cost_mobile_data)
                                                        .content(confirmText)
                                                        .showTitle(false)
                                                        .positive(R.string.download)
                                                        .negative(R.string.system_cancel)
                                                        .positive(
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        // For a video on a device whose decoding is limited
                                                                        // to 1080, an extra notice is shown the first time;
                                                                        // confirming it records the flag and starts the
                                                                        // download, while cancelling starts nothing.
                                                                        if (media.getMediaType() == 1
                                                                                && PlatformUtils.isVideoDecodeLimitedTo1080()
                                                                                && !SystemInfo.getDownloadLowResolutionShown(mContext)) {
                                                                            BottomTextDialog.obtain(mContext)
                                                                                    .content(R.string.limited_to_1080)
                                                                                    .title(R.string.system_remider_text)
                                                                                    .positive(R.string.system_confirm)
                                                                                    .negative(R.string.system_cancel)
                                                                                    .positive(new View.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(View v) {
                                                                                            SystemInfo.setDownloadLowResolutionShown(mContext, true);
                                                                                            MVMediaManager.sharedInstance().startDownloadSample(media);
                                                                                        }
                                                                                    })
                                                                                    .show();
                                                                        } else {
                                                                            MVMediaManager.sharedInstance().startDownloadSample(media);
                                                                        }
                                                                    }
                                                                })
                                                        .show();
                                            }

                                            @Override
                                            public void onDenied(String permission) {
                                                // After a denial the only way forward is the app's
                                                // system settings page, opened through a package:
                                                // URI.
                                                BottomTextDialog.obtain(context)
                                                        .content(R.string.madv_helper_storage_message)
                                                        .title(R.string.system_remider_text)
                                                        .positive(R.string.madv_helper_setting)
                                                        .negative(R.string.madv_helper_cancel)
                                                        .positive(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                                intent.setData(Uri
                                                                        .parse("package:"
                                                                                + context.getPackageName()));
                                                                context.startActivity(intent);
                                                            }
                                                        })
                                                        .show();
                                            }
                                        });
                            }
                        })
                        .show();
            } else {
                // With permissions already held the flow goes straight to the network check; no
                // connection means a toast and no dialog.
                if (!NetUtil.checkNet(getContext())) {
                    ToastUtil.toastShow(R.string.madv_network_error);
                    return;
                }
                // The confirmation text embeds the formatted total size of the media.
                String confirmText = mContext.getString(R.string.confirm_download_sample, FilesUtils.formatFileSize(media.getSize()));
                new BottomTextDialogWithSubText(mContext).
                        subContent(!WiFiConnectManager.getInstance().activeNetworkInfoIsWifi())
                        .subContent(R.string.current_net_is_mobile_download_will_cost_mobile_data)
                        .content(confirmText)
                        .showTitle(false)
                        .positive(R.string.download)
                        .negative(R.string.system_cancel)
                        .positive(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Identical first-time notice for limited 1080 decoding;
                                        // once SystemInfo records it as shown, later video
                                        // downloads go straight to startDownloadSample.
                                        if (media.getMediaType() == 1
                                                && PlatformUtils.isVideoDecodeLimitedTo1080()
                                                && !SystemInfo.getDownloadLowResolutionShown(mContext)) {
                                            BottomTextDialog.obtain(mContext)
                                                    .content(R.string.limited_to_1080)
                                                    .title(R.string.system_remider_text)
                                                    .positive(R.string.system_confirm)
                                                    .negative(R.string.system_cancel)
                                                    .positive(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            SystemInfo.setDownloadLowResolutionShown(mContext, true);
                                                            MVMediaManager.sharedInstance().startDownloadSample(media);
                                                        }
                                                    })
                                                    .show();
                                        } else {
                                            MVMediaManager.sharedInstance().startDownloadSample(media);
                                        }
                                    }
                                })
                        .show();
            }
        }
    }

    /**
     * Every event is cast to Message, so anything else posted to this tile throws
     * ClassCastException. Codes 20007 and 20009 rerun refreshMode; 20008 and 20011 only change the
     * checkbox and mask, not the data center.
     */
    public void onEvent(Object event) {
        Message msg = (Message) event;
        if (msg.what == 20007) {
            refreshMode();
        } else if (msg.what == 20008) {
            // Tiles whose media is processing keep their look when all tiles are marked or
            // cleared.
            if (!mMvMedia.isInProcessing()) {
                mCheckBox.setImageResource(R.drawable.img_check_3_sel);
                mMaskView.setVisibility(VISIBLE);
            }
        } else if (msg.what == 20011) {
            if (!mMvMedia.isInProcessing()) {
                mCheckBox.setImageResource(R.drawable.img_check_3);
                mMaskView.setVisibility(GONE);
            }
        } else if (msg.what == 20017) {
            // Only the tile showing the same remote media reacts, and it rebinds with the incoming
            // instance.
            if (msg.obj instanceof MVMedia && ((MVMedia) msg.obj).isEqualRemoteMedia(mMvMedia)) {
                MVMedia media = (MVMedia) msg.obj;
                int status = media.getDownloadStatus();
                // Status 4 is also one of the two statuses that hide the wheel in refreshMode.
                boolean selectedMediaIsFinished = status == 4;
                Log.e("Mika", String.format("CAMERA_VIDEO_SELECTED =-> %s, status =-> %s", selectedMediaIsFinished, status));
                // 20015 is posted only when camera selecting mode is on and the incoming status is
                // 4.
                if (selectedMediaIsFinished && CameraSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
                    EventHelper.post(20015);
                }
                binddata(media);
            }
        } else if (msg.what == 10037) {
            // Clearing the local path and downloaded size makes the rebind treat the media as not
            // downloaded, so the next tap goes through downloadMedia again.
            if (msg.obj instanceof MVMedia && ((MVMedia) msg.obj).isEqualRemoteMedia(mMvMedia)) {
                mMvMedia.setLocalPath(null);
                mMvMedia.setDownloadedSize(0);
                binddata(mMvMedia);
            }
        } else if (msg.what == 20009) {
            refreshMode();
        }
    }

    @Override
    public void didDownloadStatusChange(MVMedia media, int status, int errorCode) {
        if (media.isEqualRemoteMedia(mMvMedia)) {
            mMvMedia = media;
            refreshMode();
        }
    }

    /**
     * Maps downloaded over total onto the wheel's 0 to 360 progress and a whole-number percentage;
     * the optional flag hides the text, with true passed to Util.getFirstObject as the fallback.
     * Example: 25 of 100 bytes gives 0.25, angle 90 and the text "25%".
     */
    public void refreshDownloadProgress(long downloadedSize, long total, Boolean... show) {
        boolean isShowStatus = Util.getFirstObject(show, true);
        // A zero or negative total would divide by zero, so the wheel shows zero progress with
        // "0%" or no text.
        if (total <= 0) {
            mPw.setText(isShowStatus ? "0%" : "");
            mPw.setProgress(0);
        } else {
            float percent = downloadedSize / (float) total;
            // Both casts truncate, so 999 of 1000 gives angle 359 and "99%"; a full percentage
            // appears only when downloadedSize equals total.
            int angle = (int) (360 * percent);
            int usePercentage = (int) (percent * 100);
            mPw.setText(isShowStatus ? String.format("%s%%", usePercentage) : "");
            mPw.setProgress(angle);
        }
    }

    @Override
    public void didDownloadProgressChange(MVMedia media, long downloadedSize, long totalSize) {
        if (media.isEqualRemoteMedia(mMvMedia)) {
            mMvMedia = media;
            refreshMode();
            refreshDownloadProgress(downloadedSize, mMvMedia.getSize());
        }
    }


    /**
     * Opens the downloaded file in the matching player when read permission is held, or sends the
     * user to the settings help dialog otherwise.
     */
    private void playImageORVideo() {
        // Judge the Permission is allow or not
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        boolean hasPermission = PermissionsManager.getInstance().hasAllPermissions(mContext, permissions);

        if (!hasPermission) {
            showHelpDialog();
        } else {
            // Swaps in the downloaded media when one exists, so the player receives its local
            // path.
            mMvMedia = mMvMedia.obtainDownloadedOrThisMedia();
            String title = mMvMedia.getFileNameFromRemotePath();

            Intent intent = new Intent();
            // Both players get MEDIA_FROM 2, WATCH_MODEL 1, TOP_BAR_MODEL 3 and the media itself;
            // types other than 1 and 0 start nothing.
            intent.putExtra("MEDIA_FROM", 2);
            if (mMvMedia.getMediaType() == 1) {
                String playSourceURI = mMvMedia.getLocalPath();
                // Videos also get PLAYER_MODEL 1 and VIDEO_* keys, while images use IMAGE_* keys
                // with RENDER_MODEL 3.
                intent.putExtra("PLAYER_MODEL", 1);
                intent.putExtra("VIDEO_URI", playSourceURI);
                intent.putExtra("VIDEO_TITLE", title);
                intent.putExtra("MV_MEDIA", mMvMedia);
                intent.putExtra("WATCH_MODEL", 1);
                intent.putExtra("TOP_BAR_MODEL", 3);
                intent.setClass(mContext, VideoPlayerActivity.class);
                mContext.startActivity(intent);
            } else if (mMvMedia.getMediaType() == 0) {
                String playSourceURI = mMvMedia.getLocalPath();
                intent.putExtra("IMAGE_URI", playSourceURI);
                intent.putExtra("IMAGE_TITLE", title);
                intent.putExtra("MV_MEDIA", mMvMedia);
                intent.putExtra("RENDER_MODEL", 3);
                intent.putExtra("WATCH_MODEL", 1);
                intent.putExtra("TOP_BAR_MODEL", 3);
                intent.setClass(mContext, ImagePlayerActivity.class);
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Same settings prompt as the denial branch of downloadMedia, but built from mContext.
     */
    private void showHelpDialog() {
        BottomTextDialog.obtain(mContext)
                .content(R.string.madv_helper_storage_message)
                .title(R.string.system_remider_text)
                .positive(R.string.madv_helper_setting)
                .negative(R.string.madv_helper_cancel)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                        mContext.startActivity(intent);
                    }
                })
                .show();
    }
}
