/*
 * Main tabbed screen of the app. onCreate stops early for a duplicate launcher start above an
 * existing task. Otherwise it loads the tab view, refreshes the ad and defers the rest to
 * PrivacyManager: init runs at once when privacy is fully accepted, or later through onAgree. init
 * registers for events, syncs the SD card white list from the server into a local table, and then
 * either takes a filename from the launch URI or starts the update check. It also registers the
 * OTG helper. Server replies arrive in OnHttpResponse and posted Messages in onEvent.
 */
package module.home.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;

import bootstrap.appContainer.AppConst;

import com.madv360.madv.R;
import com.madv360.madv.common.BackgroundExecutor;
import com.madv360.madv.connection.MVCameraClient;
import com.madv360.madv.model.SDCardWhiteListCache;

import foundation.activeandroid.query.Delete;
import foundation.activeandroid.query.Select;
import foundation.api.Api;
import de.greenrobot.event.EventBus;
import foundation.helper.SystemInfo;
import foundation.network.wrapper.HttpApi;
import foundation.network.wrapper.HttpApiResponse;

import java.util.ArrayList;

import module.home.location.LocationHelper;
import module.home.udisk.OTGHelper;
import module.home.view.MainCustomTabView;
import module.model.SDWhiteListModel;
import module.protocol.FavorApi;
import module.protocol.SDCARDINFO;
import module.protocol.SDWhiteListApi;
import module.protocol.ShareApi;
import module.protocol.UploadReportApi;
import module.protocol.VersioncheckApi;
import module.utils.PermissionsManager;
import module.utils.UpdateChecker;

import uikit.component.AdHelper;
import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.PrivacyManager;
import uikit.component.ToastUtil;
import uikit.component.Util;

public class MainActivity extends BaseActivity implements HttpApiResponse, PrivacyManager.OnAgreeListener {

    public final static String ACTION_PUSHCLICK = "bccsclient.action.PUSHCLICK";

    public final static String CUSTOM_CONTENT = "CustomContent";
    /**
     * Request code checked in onActivityResult; a RESULT_OK for it starts the update check and
     * posts event 10060.
     */
    private final static int USER_GUIDE_REQUEST = 1001;

    private MainCustomTabView mTabView;
    private UpdateChecker mUpdateChecker;

    private String mFilename;
    private long mLastBackTime;
    /**
     * Passed as arg1 of the Message posted when a FavorApi reply arrives.
     */
    private int isHomePage = 1;

    private SDWhiteListModel sdWhiteListModel;

    /**
     * Window in milliseconds for the second back press. Two presses within 2000 ms exit the app.
     */
    private int mBackAliveDuration = 2000;
    /**
     * Set by event 10042 and cleared by 10043. While set, back may reopen NewCameraActivity
     * instead of counting toward exit.
     */
    private boolean openFromCameraPreview = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed, so the base class never restores saved instance state.
        super.onCreate(null);
        // A non-root instance started by the launcher MAIN intent sits on top of an existing task,
        // so it finishes at once instead of stacking a second main screen.
        if (!isTaskRoot()) {
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                finish();
                return;
            }
        }
        ToastUtil.setResources(getResources());
        setContentView(R.layout.main);
        mTabView = findViewById(R.id.main_tab_view);
        AdHelper.obtain().refreshAd();

        // The listener is set in every case, so a later agreement calls init. When isPrivacyTips
        // returns true, no prompt starts here and init waits for onAgree.
        PrivacyManager.getInstance().setOnAgreeListener(this);
        if (PrivacyManager.getInstance().isAllOK()) {
            init();
        } else if(!PrivacyManager.getInstance().isPrivacyTips()) {
            PrivacyManager.getInstance().checkDeclareAndItems(this);
        }
    }

    /**
     * Runs once privacy is accepted, either from onCreate or from onAgree.
     */
    private void init() {
        EventHelper.register(this);
        sdWhiteListModel = new SDWhiteListModel(this);
        syncSDWhiteList();
        String dataString = getIntent().getDataString();
        if (Util.isNotEmpty(dataString)) {
            Uri uri = Uri.parse(dataString);
            String query = uri.getQuery();
            // The filename is the value of the filename parameter, e.g. "filename=a.mp4" gives
            // "a.mp4". With no value, mFilename keeps its old value.
            if (Util.isNotEmpty(query) && query.contains("filename=")) {
                String filename = uri.getQueryParameter("filename");
                if (Util.isNotEmpty(filename)) {
                    mFilename = filename;
                }
            }
        } else {
            // Only a launch without a data URI starts the update check and posts event 10060.
            mUpdateChecker = UpdateChecker.obtain(this).startCheck();
            EventHelper.post(10060);
        }
        OTGHelper.getInstance().register(this);
        Api.getInstance().uploadGPUDiagnoseInfo(this, !SystemInfo.getGLAutoFixStarted());
    }

    private void syncSDWhiteList(){
        // Takes the cached row with the newest updateTime and passes that time to getSDWhiteList.
        // An empty cache passes 0.
        SDCardWhiteListCache sdCard = new Select().from(SDCardWhiteListCache.class).orderBy("updateTime DESC").executeSingle();
        if(sdCard != null){
            sdWhiteListModel.getSDWhiteList(this, sdCard.updateTime);
        }else{
            sdWhiteListModel.getSDWhiteList(this, 0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the new intent. Unlike init, a new intent without data
        // does nothing further.
        setIntent(intent);
        String dataString = getIntent().getDataString();
        if (Util.isNotEmpty(dataString)) {
            Uri uri = Uri.parse(dataString);
            String query = uri.getQuery();
            if (Util.isNotEmpty(query) && query.contains("filename=")) {
                String filename = uri.getQueryParameter("filename");
                if (Util.isNotEmpty(filename)) {
                    mFilename = filename;
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case USER_GUIDE_REQUEST:
                    mUpdateChecker = UpdateChecker.obtain(this).startCheck();
                    EventHelper.post(10060);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (!mTabView.onBackPressed()) {
            // Order matters here. The tab view may consume back first. Next, if the screen was
            // opened from camera preview and the camera client's state equals 4, the flag is
            // cleared and NewCameraActivity opens. Otherwise the double-press rule applies.
            if (openFromCameraPreview && MVCameraClient.getInstance().getState() == 4) {
                openFromCameraPreview = false;
                Util.startActivity(this, NewCameraActivity.class);
                this.overridePendingTransition(R.anim.anim_up_down_in, 0);
            } else {
                // Example: a press at t=0 shows the toast; a press at t=1500 ms exits, since 1500
                // is not above 2000; a press at t=2500 ms would only show the toast again.
                if (System.currentTimeMillis() - mLastBackTime > mBackAliveDuration) {
                    toastShow(R.string.back_press_again);
                    mLastBackTime = System.currentTimeMillis();
                } else {
                    ToastUtil.setResources(null);
                    if (AppConst.sDisconnectCameraWhenExitingApp) {
                        mTabView.disconnectCamera();
                    }
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void OnHttpResponse(HttpApi api) {
        if (api.getClass().equals(FavorApi.class)) {
            Message msg = new Message();
            msg.what = 10013;
            msg.arg1 = isHomePage;
            EventBus.getDefault().post(msg);
        } else if (api.getClass().equals(ShareApi.class)) {
        } else if (api.getClass().equals(VersioncheckApi.class)) {
            mUpdateChecker.endCheck();
        } else if (api.getClass().equals(SDWhiteListApi.class)) {
            // The result is captured on this thread and written on a background thread. The whole
            // table is cleared, then one row is saved per entry, and a null result leaves the
            // cache untouched.
            final ArrayList<SDCARDINFO> result = sdWhiteListModel.mResult;
            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
                @Override
                public void execute() {
                    if (result != null) {
                        new Delete().from(SDCardWhiteListCache.class).execute();
                        for (SDCARDINFO info : result) {
                            SDCardWhiteListCache sdCache = new SDCardWhiteListCache();
                            sdCache.sdName = info.sd_name;
                            sdCache.sdMid = info.sd_mid;
                            sdCache.sdOid = info.sd_oid;
                            sdCache.sdPnm = info.sd_pnm;
                            sdCache.updateTime = info.update_time;
                            sdCache.save();
                        }
                    }
                }
            });

        } else if (api.getClass().equals(UploadReportApi.class)) {
        }
    }

    public void onEvent(Object event) {
        // Each posted event is treated as a Message: 10042 sets the camera-preview flag, 10043
        // clears it, and 10078 finishes the activity.
        Message msg = (Message) event;
        if (msg.what == 10042) {
            openFromCameraPreview = true;
        } else if (msg.what == 10043) {
            openFromCameraPreview = false;
        } else if (msg.what == 10078) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts event 10074 on every resume.
        EventHelper.post(10074);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        OTGHelper.getInstance().unRegister(this);
        LocationHelper.getInstance().stopLocationClearCallback();
        // Clears the listener set in onCreate, so PrivacyManager no longer calls back into this
        // destroyed activity.
        PrivacyManager.getInstance().setOnAgreeListener(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands every runtime permission result to PermissionsManager; super is not called.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    public void onAgree() {
        // Agreement from the privacy prompt starts the deferred init.
        init();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onRevoke() {
    }

}
