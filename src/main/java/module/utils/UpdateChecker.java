/*
 * Asks a version-check model which app, camera firmware and remoter firmware versions the server
 * offers, then picks at most one update to offer and leads the user through the privacy,
 * storage-permission and Wi-Fi prompts before starting UpdateService with the chosen download. A
 * caller gets an instance from obtain, starts one of the three startCheck variants, and later
 * calls endCheck or endCheckInMoreHelpPage. The end methods read rval and the version-info fields
 * held by the shared VersionCheckModel, so they only make sense once the request begun by a
 * startCheck call has been answered. Offers are tried in a fixed order: app first, then camera
 * firmware, then remoter. The firmware decisions also read the locally recorded download name and
 * version, so a file already sitting in the download directory is not offered again.
 */
package module.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import bootstrap.appContainer.AppStorageManager;
import bootstrap.appContainer.UserAppConst;

import com.madv360.madv.R;
import com.madv360.madv.common.UiThreadExecutor;

import foundation.helper.SystemInfo;
import foundation.network.wrapper.HttpApiResponse;

import java.io.File;
import java.util.Date;

import module.home.activity.NotificationSecondActivity;
import module.home.update.UpdateService;
import module.model.VersionCheckModel;
import module.protocol.VERSION_INFO;

import uikit.component.EventHelper;
import uikit.component.MyProgressDialog;
import uikit.component.PrivacyManager;
import uikit.component.SPHelper;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

/**
 * Compares the app, camera firmware and remoter versions with the server and offers the matching
 * download. Instances come only from obtain, so mContext, mActivity and mHttpApiResponse are the
 * same object.
 */
public class UpdateChecker {

    /**
     * Used for resource strings, the SystemInfo lookups, and starting activities and the update
     * service.
     */
    private Context mContext;
    /**
     * Handed to PrivacyManager, PermissionsManager and the permission dialogs, which take an
     * Activity rather than a plain Context.
     */
    private Activity mActivity;
    /**
     * Callback passed to the model so that the caller learns when the version response has
     * arrived.
     */
    private HttpApiResponse mHttpApiResponse;

    /**
     * Holds rval and the soft, firm and remoter VERSION_INFO results that every decision method
     * below reads.
     */
    private VersionCheckModel mVersionCheckModel;

    /**
     * Directory where a downloaded camera firmware file is looked for; it is combined with the
     * recorded file name through the two-argument File constructor.
     */
    private String firmwareLocalPath = AppStorageManager.getDownloadDir() + "/MadV/download/bin/";

    /**
     * Directory where a downloaded remoter firmware file is looked for; needUpdateRemoter joins it
     * to the file name by plain string concatenation, which relies on the trailing slash.
     */
    private String remoterLocalPath = AppStorageManager.getDownloadDir() + "/MadV/download/bin/";

    /**
     * Only a context that is both an Activity and an HttpApiResponse is accepted; any other
     * context, such as an application context, throws at once instead of failing later inside a
     * dialog or permission call.
     */
    public static UpdateChecker obtain(Context context) {
        UpdateChecker checker = new UpdateChecker();
        checker.mContext = context;
        if (context instanceof Activity && context instanceof HttpApiResponse) {
            checker.mHttpApiResponse = (HttpApiResponse) context;
            checker.mActivity = (Activity) context;
            // The model is built from the same context, so it shares the lifetime of that
            // Activity.
            checker.mVersionCheckModel = new VersionCheckModel(context);

        } else {
            throw new RuntimeException("context should be instanceof Activity and HttpApiResponse !!");
        }
        return checker;
    }

    /**
     * Private so that instances can only come from obtain, which guarantees that every field is
     * set.
     */
    private UpdateChecker() {
    }

    /**
     * Full check: sends the app, camera and remoter version names together with the phone and
     * camera serial IDs. It passes false as the last argument, where the two narrower checks pass
     * true, and returns this so that a call can be chained.
     */
    public UpdateChecker startCheck() {
        mVersionCheckModel.getVersion(
                mHttpApiResponse,// HttpResponse
                SystemInfo.getAppVersionName(mContext),// App version name
                SystemInfo.getPhoneSerialID(),// Phone serial id
                SystemInfo.getCameraVersionName(mContext),// Firmware version name
                SystemInfo.getCameraSerialID(mContext),// Firmware serial id
                SystemInfo.getRemoterVersionName(mContext),// Remoter version name
                false
        );
        return this;
    }

    /**
     * App-only check: the firmware and remoter slots are sent as empty strings, and the last
     * argument is true.
     */
    public UpdateChecker startCheckSoft(){
        mVersionCheckModel.getVersion(
                mHttpApiResponse,// HttpResponse
                SystemInfo.getAppVersionName(mContext),// App version name
                SystemInfo.getPhoneSerialID(),// Phone serial id
                "",// Firmware version name
                "",// Firmware serial id
                "",// Remoter version name
                true
        );
        return this;
    }

    /**
     * Firmware-only check: if no camera firmware version is known, no request is sent at all, yet
     * this is still returned, so the caller receives no callback from this call.
     */
    public UpdateChecker startCheckFirm() {
        String firmwareVersion = SystemInfo.getCameraVersionName(mContext);
        if (Util.isNotEmpty(firmwareVersion)) {
            mVersionCheckModel.getVersion(
                    mHttpApiResponse,// HttpResponse
                    "",// App version name
                    "",// Phone serial id
                    SystemInfo.getCameraVersionName(mContext),// Firmware version name
                    SystemInfo.getCameraSerialID(mContext),// Firmware serial id
                    "",// Remoter version name
                    true
            );
        }
        return this;
    }

    /**
     * Automatic end of a check. It acts only when rval is 0, shows at most one prompt following
     * the app, firmware, remoter priority, and holds back app and firmware prompts for a while
     * after the user has cancelled one.
     */
    public void endCheck() {
        /** Check update result */
        if (mVersionCheckModel.rval == 0) {

            if (needUpdateSoft()) {

                // One cancel time is shared by the app and firmware prompts, so cancelling either
                // one silences both until checkUpdateTime allows them again.
                Date latestCancelUpdateTime = SystemInfo.getLatestCancelDownloadTime(mContext);
                if (latestCancelUpdateTime != null) {
                    if (checkUpdateTime(latestCancelUpdateTime)) {
                        /** The soft have the latest version */
                        showUpdateDialog(mVersionCheckModel.soft_version_info, true);
                    }
                } else {
                    // A null time means the user has never cancelled, or the time was cleared when
                    // a download was accepted, so the prompt appears without delay.
                    showUpdateDialog(mVersionCheckModel.soft_version_info, true);
                }

            } else if (needUpdateFirm()) {

                Date latestCancelUpdateTime = SystemInfo.getLatestCancelDownloadTime(mContext);
                if (latestCancelUpdateTime != null) {
                    if (checkUpdateTime(latestCancelUpdateTime)) {
                        /** The hard have the latest version */
                        showUpdateDialog(mVersionCheckModel.firm_version_info, false);
                    }
                } else {
                    showUpdateDialog(mVersionCheckModel.firm_version_info, false);
                }

            } else if (needUpdateRemoter()) {
                /** The remoter have the latest version */
                checkPermissionAndUpdateRemoter(mVersionCheckModel.remoter_version_info);
            }

            // The check time is stored in the USER_DATA preferences on every successful response,
            // whether or not a prompt was shown.
            SPHelper.obtain(mContext, UserAppConst.USER_DATA)
                    .setLong("last_check_version_time", System.currentTimeMillis());

            // 只要有检测，就算提醒了，就把这个版本的信息全部记录到本地
            saveLatestVersionOnServer();
        }
    }

    /**
     * Variant used when the user asks for a check directly. It ignores the cancel time, never
     * looks at the remoter, and always gives feedback, showing a toast when there is nothing new
     * to install.
     */
    public void endCheckInMoreHelpPage(){
        /** Check update result */
        if (mVersionCheckModel.rval == 0) {

            if (needUpdateSoft()) {

                /** The soft have the latest version */
                showUpdateDialog(mVersionCheckModel.soft_version_info, true);

            } else if (needUpdateFirm()) {

                /** The hard have the latest version */
                showUpdateDialog(mVersionCheckModel.firm_version_info, false);

            } else {

                // Separates firmware that is already downloaded and only waits for the camera to
                // be connected from firmware that is simply up to date.
                if (isLatestFirmwareDownload()) {
                    ToastUtil.toastShow(R.string.latest_firmware_already_download_connect_to_update);
                } else {
                    ToastUtil.toastShow(R.string.already_latest_version);
                }
            }

            // 只要有检测，就算提醒了，就把这个版本的信息全部记录到本地
            saveLatestVersionOnServer();
        }
    }

    /**
     * 保存下服务器最新的版本信息；
     * 检测
     */
    private void saveLatestVersionOnServer() {
        // 保存服务器软件的最新版本信息
        if (mVersionCheckModel.soft_version_info != null) {
            // Empty names are skipped, so a latest version stored earlier survives a response that
            // lacks one.
            String softVersionName = mVersionCheckModel.soft_version_info.version_name;
            if (Util.isNotEmpty(softVersionName)) {
                SystemInfo.setAppLatestVersionOnServer(mContext, softVersionName);
            }
        }

        // 保存服务器固件的最新版本信息
        if (mVersionCheckModel.firm_version_info != null) {
            String firmVersionName = mVersionCheckModel.firm_version_info.version_name;
            if (Util.isNotEmpty(firmVersionName)) {
                SystemInfo.setFirmLatestVersionOnServer(mContext, firmVersionName);
            }
        }
    }

    /**
     * Returns true only when the server firmware is newer than the camera's, a local download is
     * recorded, the server URL ends with the recorded file name, that file exists in
     * firmwareLocalPath, and the recorded version is at least the server's. For example, with
     * camera 1.0, server 1.2 and recorded 1.2 with the file present, the result is true; with
     * recorded 1.1 it is false.
     */
    private boolean isLatestFirmwareDownload() {
        boolean ret = false;

        VERSION_INFO hardware_version_info = mVersionCheckModel.firm_version_info;
        if (hardware_version_info != null){
            String currentFirmwareVersion = SystemInfo.getCameraVersionName(mContext);
            String localFirmwareVersion = SystemInfo.getLocalVersionName(mContext);
            String latestFirmwareVersion = hardware_version_info.version_name;
            if (Util.isAllNotEmpty(currentFirmwareVersion,latestFirmwareVersion)){
                // compareVersion is read by sign here: a positive result is taken to mean that the
                // first argument is the newer version.
                int tmpRet = Util.compareVersion(latestFirmwareVersion,currentFirmwareVersion);
                if (tmpRet > 0){
                    //本地有记录的下载的路径；
                    if (Util.isNotEmpty(localFirmwareVersion)){
                        String localFirmwareName = SystemInfo.getLocalFWFileName(mContext);
                        String serverPath = hardware_version_info.download_url;
                        // The file-name suffix ties the local file to this exact server release; a
                        // URL that ends in a different name means the local file belongs to
                        // another build.
                        if (serverPath.endsWith(localFirmwareName)){
                            File localFirmware = new File(firmwareLocalPath,localFirmwareName);
                            if (localFirmware.exists()){
                                //本地记录的最新固件、本地下载的固件、服务器最新固件只是版本比较；
                                tmpRet = Util.compareVersion(latestFirmwareVersion,localFirmwareVersion);
                                // Zero or below means the recorded download is the same as or
                                // newer than the server version, so nothing more needs
                                // downloading.
                                ret = tmpRet <= 0;
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns false whenever either version name is missing, so an incomplete response never
     * produces an app prompt.
     */
    private boolean needUpdateSoft() {
        boolean needUpdate = false;

        VERSION_INFO app_version_info = mVersionCheckModel.soft_version_info;
        if (app_version_info != null) {
            String localSoftVersionName = SystemInfo.getAppVersionName(mContext);
            String latestSoftVersionName = app_version_info.version_name;
            if (Util.isAllNotEmpty(localSoftVersionName, latestSoftVersionName)) {
                int ret = Util.compareVersion(latestSoftVersionName, localSoftVersionName);
                if (ret > 0) {
                    needUpdate = true;
                }
            }
        }
        return needUpdate;
    }

    /**
     * 检测固件是否需要更新；版本号查看的是camera的固件版本，因为固件可能通过wifi更新在camera里面；另外，camera的版本一般情况都是准确的，从camera里面获取，不需要连接camera之后才能获取；
     * 策略：本地有记录和本地没有记录的区分：没有记录，先按照 服务器版本大于camera版本，就提示；
     *      如果有本地记录，按照 服务器版本大于本地缓存版本，就提示；且，本地存在固件文件；否则固件文件也不存在；
     * @return
     */
    private boolean needUpdateFirm() {
        boolean needUpdate = false;

        VERSION_INFO hardware_version_info = mVersionCheckModel.firm_version_info;
        if (hardware_version_info != null) {
            String cameraFirmwareVersion = SystemInfo.getCameraVersionName(mContext);
            String localFirmwareVersion = SystemInfo.getLocalVersionName(mContext);
            String latestFirmwareVersion = hardware_version_info.version_name;
            if (Util.isAllNotEmpty(cameraFirmwareVersion, latestFirmwareVersion)) {
                // Traced with camera 1.0 and server 1.2. With no local record the result is true.
                // With recorded 1.2, a matching URL name and the file present, it is false. If
                // that file is missing, or the URL name differs, it is true. With recorded 1.1 it
                // is true. If the server offers nothing newer than the camera, it is always false.
                int tmpRet = Util.compareVersion(latestFirmwareVersion, cameraFirmwareVersion);
                if (tmpRet > 0) {//比较服务器跟camera上的版本
                    if (Util.isEmpty(localFirmwareVersion)) {//之前本地没有下载到固件
                        needUpdate = true;
                    } else {//本地有记录的下载的路径；
                        tmpRet = Util.compareVersion(latestFirmwareVersion, localFirmwareVersion);
                        if (tmpRet <= 0) {
                            String localFirmwareName = SystemInfo.getLocalFWFileName(mContext);
                            String serverPath = hardware_version_info.download_url;
                            // A URL whose file name differs from the recorded one means the cached
                            // file is for another release, so the update is offered again.
                            if (serverPath.endsWith(localFirmwareName)) {
                                File localFirmware = new File(firmwareLocalPath, localFirmwareName);
                                if (!localFirmware.exists()) {
                                    needUpdate = true;
                                }
                            } else {
                                needUpdate = true;
                            }
                        } else {
                            needUpdate = true;
                        }
                    }
                }
            }
        }
        return needUpdate;
    }

    /**
     * 检测遥控器固件是否需要更新；
     * 策略：服务器版本大于遥控器版本时，本地没有记录、本地记录版本更旧或本地固件文件不存在，就提示；
     * @return
     */
    private boolean needUpdateRemoter() {
        // Same decision as needUpdateFirm, but with the remoter's version records and without the
        // URL file-name match. A recorded version that is at least the server's suppresses the
        // offer only while the file still exists.
        boolean needUpdate = false;

        VERSION_INFO remoter_version_info = mVersionCheckModel.remoter_version_info;
        if (remoter_version_info != null) {
            String remoterVersion = SystemInfo.getRemoterVersionName(mContext);
            String localRemoterVersion = SystemInfo.getLocalRWVersionName(mContext);
            String latestRemoterVersion = remoter_version_info.version_name;
            if (Util.isAllNotEmpty(remoterVersion, latestRemoterVersion)) {
                // 检测下载更新的硬件版本跟对应的硬件的当前版本
                int tmpRet = Util.compareVersion(latestRemoterVersion, remoterVersion);
                if (tmpRet > 0) {//服务器上的固件版本大于遥控器的固件版本
                    // 检查是否下载过硬件固件
                    if (Util.isEmpty(localRemoterVersion)) {//之前本地没有下载到固件
                        needUpdate = true;
                    } else {//本地有记录的下载的路径；
                        tmpRet = Util.compareVersion(latestRemoterVersion, localRemoterVersion);
                        if (tmpRet <= 0) {
                            // 已经下载过更新的固件，检查本地固件文件是否存在
                            String localFirmwareName = SystemInfo.getLocalRWFileName(mContext);
                            // Concatenation gives the path, which is correct only because
                            // remoterLocalPath ends with a slash.
                            String localFilePath = remoterLocalPath + localFirmwareName;
                            File localFirmware = new File(localFilePath);
                            if (!localFirmware.exists()) {
                                needUpdate = true;
                            }
                        } else {
                            needUpdate = true;
                        }
                    }
                }
            }
        }
        return needUpdate;
    }

    /**
     * Builds the prompt text from the server's content followed by a clickable detail link, then
     * shows a dialog whose positive path leads toward UpdateService and whose negative path
     * records a cancel time. The soft flag picks the titles, the button labels and the download
     * type.
     */
    private void showUpdateDialog(VERSION_INFO version_info, final boolean soft) {

        // version_info.content is used as the body, so the server text appears before the detail
        // link.
        SpannableStringBuilder ssb = new SpannableStringBuilder(version_info.content);
        String detailStr = mContext.getString(R.string.detail_with_brachets);
        SpannableString spStr = new SpannableString(detailStr);
        spStr.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Colours the link and removes its underline so that it reads as inline text
                // rather than as a default hyperlink.
                ds.setColor(0xff8da6df);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, NotificationSecondActivity.class);
                if (soft) {
                    intent.putExtra("NOTIFICATION_TITLE", mContext.getString(R.string.soft_notification));
                    // NOTIFICATION_TYPE 2 opens the app notes and 3 the firmware notes;
                    // NotificationSecondActivity reads these extras.
                    intent.putExtra("NOTIFICATION_TYPE", 2);
                } else {
                    intent.putExtra("NOTIFICATION_TITLE", mContext.getString(R.string.firm_notification));
                    intent.putExtra("NOTIFICATION_TYPE", 3);
                }
                mContext.startActivity(intent);
            }
        }, 0, detailStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(spStr);

        String firmVersion = SystemInfo.getCameraVersionName(mContext);
        // 此固件版本的相机必须更新，不显示取消按钮
        boolean cameraFirmwareNotFit = "1.3.85.70.5.11443".equals(firmVersion);
        BottomTextDialog.obtain(mContext)
                .content(ssb).enableContentClickableSpan(true)
                .title(soft ? R.string.soft_update_title : R.string.hard_update_title)
                .positive(soft ? R.string.update_confirm : R.string.update_download)
                .negative(R.string.update_cancel)
                .negativeVisibility(cameraFirmwareNotFit ? View.GONE : View.VISIBLE)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!soft){// 固件更新
                            // Checked again at click time: if the newest firmware is already on
                            // disk, the user is told to connect the camera and no download starts.
                            if (isLatestFirmwareDownload()){
                                ToastUtil.toastShow(R.string.latest_firmware_already_download_connect_to_update);
                                return;
                            }
                        }

                        // Privacy consent comes first. If it is incomplete, only the privacy flow
                        // is shown and the user must tap update again afterwards.
                        if (!PrivacyManager.getInstance().isAllOK()) {
                            PrivacyManager.getInstance().checkDeclareAndItems(mActivity);
                        } else {
                            // Storage permission is needed because the download is written to
                            // external storage. When it is missing, an explanatory dialog comes
                            // before the system request.
                            final boolean hasPermission = PermissionsManager.getInstance().hasAllPermissions(mActivity,
                                    new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    });
                            if (!hasPermission) {
                                BottomTextDialog.obtain(mActivity)
                                        .content(R.string.permission_content_storage_update)
                                        .title(R.string.system_remider_text)
                                        .positive(R.string.agree)
                                        .negative(R.string.disagree)
                                        .cancelAble(false)
                                        .positive(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(mActivity, new String[]{
                                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, new PermissionsResultAction() {

                                                    @Override
                                                    public void onGranted() {
                                                        // The cancel time is cleared once a download is
                                                        // accepted, so later automatic checks are no longer
                                                        // held back.
                                                        SystemInfo.setLatestCancelDownloadTime(mContext, null);
                                                        final Intent service = new Intent(mContext.getApplicationContext(), UpdateService.class);
                                                        service.putExtra("download_url", version_info.download_url);
                                                        // download_type is 0 for the app, 1 for camera
                                                        // firmware and 2 for the remoter, as set further
                                                        // down; UpdateService receives these extras.
                                                        service.putExtra("download_type", soft ? 0 : 1);
                                                        service.putExtra("download_code", version_info.version_code);
                                                        service.putExtra("download_name", version_info.version_name);

                                                        // The ok option runs checkPermission, which checks
                                                        // privacy and permission once more before starting
                                                        // the service. The cancel option is empty, so
                                                        // declining there ends the flow without a download.
                                                        WifiChecker.obtain(mContext).message(R.string.current_net_is_not_wifi).okOptions(new WifiChecker.Options() {
                                                            @Override
                                                            public void call() {
                                                                checkPermission(service, soft);
                                                            }
                                                        }).cancelOptions(new WifiChecker.Options() {
                                                            @Override
                                                            public void call() {

                                                            }
                                                        }).check();
                                                    }

                                                    @Override
                                                    public void onDenied(String permission) {
                                                        // On a denial, the user is offered the system
                                                        // app-details screen, where storage access can be
                                                        // granted by hand.
                                                        BottomTextDialog.obtain(mContext)
                                                                .content(R.string.madv_helper_storage_message)
                                                                .title(R.string.system_remider_text)
                                                                .positive(R.string.madv_helper_setting)
                                                                .negative(R.string.madv_helper_cancel)
                                                                .positive(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                                        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                                                                        mContext.startActivity(intent);
                                                                    }
                                                                }).show();
                                                    }
                                                });
                                            }
                                        })
                                        .show();
                            } else {
                                // Same start-up as the granted branch above, used when storage
                                // permission is already held.
                                SystemInfo.setLatestCancelDownloadTime(mContext, null);
                                final Intent service = new Intent(mContext.getApplicationContext(), UpdateService.class);
                                service.putExtra("download_url", version_info.download_url);
                                service.putExtra("download_type", soft ? 0 : 1);
                                service.putExtra("download_code", version_info.version_code);
                                service.putExtra("download_name", version_info.version_name);

                                WifiChecker.obtain(mContext).message(R.string.current_net_is_not_wifi).okOptions(new WifiChecker.Options() {
                                    @Override
                                    public void call() {
                                        checkPermission(service, soft);
                                    }
                                }).cancelOptions(new WifiChecker.Options() {
                                    @Override
                                    public void call() {

                                    }
                                }).check();
                            }
                        }
                    }
                })
                .negative(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records when the user cancelled; endCheck passes this time to
                        // checkUpdateTime to decide when the prompt may return. Event 10040 is
                        // then posted for any listeners.
                        SystemInfo.setLatestCancelDownloadTime(mContext, new Date());
                        EventHelper.post(10040);
                    }
                }).show();
    }

    /**
     * Returns true only if the current calendar day differs from the cancel day and more than six
     * hours (21,600,000 ms) have passed. For example, a cancel at 22:00 followed by a check at
     * 03:00 the next day gives false, since only five hours have passed, while a check at 04:00:01
     * gives true. If the clock now reads earlier than the cancel time, the result is false.
     */
    public static boolean checkUpdateTime(Date cancelTime) {
        Date nowTime = new Date();

        int nowYear = DateUtil.getYear(nowTime);
        int nowMonth = DateUtil.getMonth(nowTime);
        int nowDay = DateUtil.getDay(nowTime);
        long nowMilliseconds = nowTime.getTime();

        int cancelYear = DateUtil.getYear(cancelTime);
        int cancelMonth = DateUtil.getMonth(cancelTime);
        int cancelDay = DateUtil.getDay(cancelTime);
        long cancelMilliseconds = cancelTime.getTime();

        // Both conditions are needed: the day test alone would re-prompt minutes after a
        // late-night cancel, and the hour test alone would re-prompt later on the same day.
        return ((nowYear != cancelYear || nowMonth != cancelMonth || nowDay != cancelDay)
                && (nowMilliseconds > cancelMilliseconds + 6 * 60 * 60 * 1000));
    }

    /**
     * Final gate before the app or camera firmware download starts. It checks privacy and storage
     * permission again, because WifiChecker calls it later and the state may have changed by then.
     * It returns silently if the context is not an Activity.
     */
    private void checkPermission(final Intent intent, final boolean isSoft){
        if (!(mContext instanceof Activity)){
            return;
        }

        if (!PrivacyManager.getInstance().isAllOK()) {
            PrivacyManager.getInstance().checkDeclareAndItems(mActivity);
        } else {
            final boolean hasPermission = PermissionsManager.getInstance().hasAllPermissions(mActivity, new String[]{
                    // 读取sd权限
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    // 写入sd权限
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            });
            if (!hasPermission) {
                BottomTextDialog.obtain(mActivity).content(R.string.permission_content_storage_update)
                        .title(R.string.system_remider_text).positive(R.string.agree).negative(R.string.disagree).cancelAble(false)
                        .positive(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String[] permissions = new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,/*读取sd权限*/
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,/*写入sd权限*/
                                };

                                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(mActivity, permissions, new PermissionsResultAction() {
                                    @Override
                                    public void onGranted() {
                                        // The firmware download is checked again here because the
                                        // file may have arrived while the permission prompt was
                                        // open.
                                        if (!isSoft){
                                            //更新固件、需要再次检测是否已经下载最新的固件
                                            if (isLatestFirmwareDownload()) {//已经下载过最新的固件了
                                                ToastUtil.toastShow(R.string.latest_firmware_already_download_connect_to_update);
                                                return;
                                            }
                                        }

                                        // A non-cancelable progress dialog is shown for about one
                                        // second, and then dismissed just before the service
                                        // starts, so the user gets visible feedback that the
                                        // download has begun.
                                        final MyProgressDialog dialog = new MyProgressDialog(mContext, mContext.getString(R.string.update_downloading));
                                        dialog.setCancelable(false);
                                        dialog.show();
                                        // The task named StartUpdate runs after a 1 * 1000 ms
                                        // delay, and the dialog is dismissed in the same step that
                                        // starts the service.
                                        UiThreadExecutor.runTask("StartUpdate", new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                mContext.startService(intent);
                                            }
                                        }, 1 * 1000);
                                    }

                                    @Override
                                    public void onDenied(String permission) {
                                        // Only a denied write permission leads to the settings
                                        // dialog; a denial reported for the read permission alone
                                        // ends the flow without any message.
                                        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            BottomTextDialog.obtain(mContext)
                                                    .content(R.string.storage_permission_message)
                                                    .title(R.string.system_remider_text)
                                                    .positive(R.string.camera_setting, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                                                            mContext.startActivity(intent);
                                                        }
                                                    }).show();
                                        }
                                    }
                                });
                            }
                        })
                        .show();
            } else {

                if (!isSoft){
                    //更新固件、需要再次检测是否已经下载最新的固件
                    if (isLatestFirmwareDownload()){
                        ToastUtil.toastShow(R.string.latest_firmware_already_download_connect_to_update);
                        return;
                    }
                }
                final MyProgressDialog dialog = new MyProgressDialog(mContext,mContext.getString(R.string.update_downloading));
                dialog.setCancelable(false);
                dialog.show();
                UiThreadExecutor.runTask("StartUpdate", new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        mContext.startService(intent);
                    }
                },1 * 1000);
            }
        }
    }

    /**
     * Remoter path. It shows no update dialog and no Wi-Fi check: once privacy and storage
     * permission are in place, UpdateService is started directly with download_type 2. A denied
     * permission does nothing.
     */
    private void checkPermissionAndUpdateRemoter(final VERSION_INFO version_info){
        if (!(mContext instanceof Activity)){
            return;
        }

        if (!PrivacyManager.getInstance().isAllOK()) {
            PrivacyManager.getInstance().checkDeclareAndItems(mActivity);
        } else {
            final boolean hasPermission = PermissionsManager.getInstance().hasAllPermissions(mActivity, new String[]{
                    // 读取sd权限
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    // 写入sd权限
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            });
            if (!hasPermission) {
                BottomTextDialog.obtain(mActivity).content(R.string.permission_content_storage_update)
                        .title(R.string.system_remider_text).positive(R.string.agree).negative(R.string.disagree).cancelAble(false)
                        .positive(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String[] permissions = new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,/*读取sd权限*/
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,/*写入sd权限*/
                                };

                                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(mActivity, permissions, new PermissionsResultAction() {
                                    @Override
                                    public void onGranted() {
                                        // 遥控固件不需要连接Camera就能更新
                                        final Intent service = new Intent(mContext.getApplicationContext(), UpdateService.class);
                                        service.putExtra("download_url", version_info.download_url);
                                        // Type 2 marks the remoter firmware, beside 0 for the app
                                        // and 1 for camera firmware used in showUpdateDialog.
                                        service.putExtra("download_type", 2);
                                        service.putExtra("download_code", version_info.version_code);
                                        service.putExtra("download_name", version_info.version_name);
                                        mContext.startService(service);
                                    }

                                    @Override
                                    public void onDenied(String permission) {
                                    }
                                });
                            }
                        })
                        .show();
            } else {
                // 遥控固件不需要连接Camera就能更新
                final Intent service = new Intent(mContext.getApplicationContext(), UpdateService.class);
                service.putExtra("download_url", version_info.download_url);
                service.putExtra("download_type", 2);
                service.putExtra("download_code", version_info.version_code);
                service.putExtra("download_name", version_info.version_name);
                // Same start-up as the granted callback, used when the permission is already held.
                mContext.startService(service);
            }
        }
    }
}
