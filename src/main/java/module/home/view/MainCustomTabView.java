/*
 * Bottom tab bar for the home screen that swaps FragmentGallery and FragmentSetting in one
 * container and runs the camera-connect flow from its camera button. Tab clicks and bus messages
 * lead to switchTab or to tryToConnectCamera. tryToConnectCamera checks privacy consent, then
 * Wi-Fi, then location permission on Android P and later, before doConnectCamera either opens
 * NewCameraActivity or starts a connection behind a progress dialog. While attached, the view
 * receives MVCameraClient state callbacks and dismisses that dialog on connect success, failure or
 * disconnect. The wifiSetOpen flag ties a trip to system Wi-Fi settings to a later connect retry,
 * and mCurrentSSID carries the camera network name from disconnectCamera to didDisconnect.
 */
package module.home.view;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.madv360.madv.R;
import com.madv360.madv.connection.MVCameraClient;
import com.madv360.madv.connection.WiFiConnectManager;
import com.madv360.madv.model.MVCameraDevice;

import foundation.helper.NetUtil;
import foundation.helper.SystemInfo;
import foundation.helper.Utils;

import java.util.ArrayList;
import java.util.List;

import module.home.activity.NewCameraActivity;
import module.home.fragment.ConnectInstructionDialog;
import module.home.fragment.FragmentGallery;
import module.home.fragment.FragmentSetting;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.BaseFragment;
import uikit.component.EventHelper;
import uikit.component.MyProgressDialog;
import uikit.component.PrivacyManager;
import uikit.component.SPHelper;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

/**
 * Must be hosted in an Activity context, because getActivity casts getContext() directly and
 * switchTab uses that activity's fragment manager.
 */
public class MainCustomTabView extends FrameLayout implements View.OnClickListener, MVCameraClient.StateListener{

    private ImageView mIvCamera;

    /**
     * switchTab finds tabs by their index field, not by list position.
     */
    private List<TabItem> mTabFragmentList;
    /**
     * Starts at -1 so that the first switchTab(0) is never skipped as a repeat.
     */
    private int mCurTabIndex = -1;
    /**
     * doConnectCamera dismisses any previous dialog before creating a new one, and each connection
     * callback dismisses the current one.
     */
    private MyProgressDialog progressDialog;
    /**
     * Set by message 10073, which jumpToWifiConnectionPage posts, and consumed by message 10074,
     * so a connect runs at most once per trip to settings.
     */
    private boolean wifiSetOpen = false;//wifi设置换开用来标记不要要立马连接，需要再返回appl首页触发连接

    public MainCustomTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainCustomTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // attachToRoot is true, so the layout's children become direct children of this
        // FrameLayout, where initViews later finds them by id.
        LayoutInflater.from(context).inflate(R.layout.view_main_tab_view, this,true);
        setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with removeStateListener in onDetachedFromWindow, so camera callbacks reach this
        // view only while it is attached.
        MVCameraClient.getInstance().addStateListener(this);
        EventHelper.register(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews(){
        mIvCamera = findViewById(R.id.iv_camera);
        mIvCamera.setOnClickListener(this);
        // The list must be filled before switchTab(0), which walks it to add the first fragment.
        mTabFragmentList = new ArrayList<>(2);
        mTabFragmentList.add(new TabItem(0,FragmentGallery.class,findViewById(R.id.tv_gallery)));
        mTabFragmentList.add(new TabItem(1,FragmentSetting.class,findViewById(R.id.tv_setting)));
        switchTab(0);
        // Registered when inflation finishes, so events posted before the first attach arrive,
        // and again on every attach, since every detach unregisters it.
        EventHelper.register(this);
    }

    private void showGuide(){
        // The flag defaults to true when the preference is missing, and this method never writes
        // it.
        boolean isFirst = SPHelper.obtain(getContext(),"guide").getBoolean("isFirstGuidePopup",true);
        if(isFirst) {
            // The popup is built and shown 500 ms later, anchored to mIvCamera and sized 185 by 45
            // dp after conversion to pixels.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    GuidePopup popupView = new GuidePopup(getContext(), Utils.dip2px(getActivity(), 185), Utils.dip2px(getActivity(), 45));
                    popupView.setAnimationStyle(R.style.cricleBottomAnimation);
                    popupView.show(mIvCamera);
                }
            },500);

        }
    }

    /**
     * Bus callback reached through EventHelper.register. Only Message events are handled, keyed on
     * what, and any other event or code is ignored.
     */
    public void onEvent(Object event) {
        if(event instanceof Message) {
            Message msg = (Message)event;
            switch (msg.what) {
                case 10042://作品
                    switchTab(0);
                    break;
                case 10045:
                    switchVisibility(false);
                    break;
                case 10046:
                    switchVisibility(true);
                    break;
                case 10060:
                    showGuide();
                    break;
                case 10073:
                    wifiSetOpen = true;
                    break;
                case 10074://连接相机
                    // A 10074 triggers a connect only after a 10073. The flag is cleared first, so
                    // a second 10074 does nothing.
                    if (wifiSetOpen){
                        wifiSetOpen = false;
                        tryToConnectCamera();
                    }
                    break;
            }
        }
    }

    /**
     * The gates run in order: privacy consent, then Wi-Fi enabled, then location permission on API
     * 28 and later. A failed gate returns without connecting. The permission branch continues
     * later, in doConnectCamera if permission is granted or in showHelpDialog if it is denied.
     */
    private void tryToConnectCamera() {
        if(!PrivacyManager.getInstance().isAllOK()) {
            PrivacyManager.getInstance().checkDeclareAndItems(getContext());
            return;
        }
        if(!WiFiConnectManager.getInstance().isWiFiOpened()){
            ToastUtil.toastShow(R.string.pls_connect_to_wifi_starts_with_qjxj);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
            boolean granted = PermissionsManager.getInstance().hasAllPermissions(getActivity(),permissions);
            if (!granted){
                // The dialog can't be cancelled. Only the agree button has a listener, and it
                // starts the system permission request; the disagree button has no listener here.
                BottomTextDialog.obtain(getActivity()).content(R.string.permission_content_location).title(R.string.system_remider_text).positive(R.string.agree).negative(R.string.disagree).cancelAble(false).positive(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), permissions, new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                doConnectCamera();
                            }

                            @Override
                            public void onDenied(String permission) {
                                showHelpDialog();
                            }
                        });
                    }
                }).show();
                return;
            }
        }
        doConnectCamera();
    }

    private void doConnectCamera() {
        // State 4 on the camera network opens the camera page directly. Any other state on that
        // network starts a connection, whose result arrives in didConnectSuccess or
        // didConnectFail. Off that network, the user only sees a toast.
        if(MVCameraClient.getInstance().getState() == 4
                && NetUtil.isConnectedToCamera(getContext())){
            Util.startActivity(getActivity(), NewCameraActivity.class);
        }
        else{
            if(NetUtil.isConnectedToCamera(getContext())){
                // The earlier dialog is dismissed before the field is replaced; otherwise its
                // reference would be lost while it is still showing.
                MyProgressDialog.dismiss(progressDialog);
                progressDialog = new MyProgressDialog(getActivity(), Util.getString(R.string.please_wait));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                MVCameraClient.getInstance().connectCamera();
            }
            else{
                ToastUtil.toastShow(R.string.pls_connect_to_wifi_starts_with_qjxj);
            }
        }
    }

    private void showHelpDialog() {
        Activity activity = getActivity();
        // getActivity only casts the context, so this check guards against a null context.
        if (activity != null){
            BottomTextDialog.obtain(activity).content(R.string.madv_helper_location_message).title(R.string.system_remider_text).positive(R.string.madv_helper_setting).negative(R.string.madv_helper_cancel).positive(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens this app's details page in system settings, where location permission
                    // can be granted by hand after a denial.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                    intent.setData(uri);
                    activity.startActivity(intent);
                }
            }).show();
        }

    }

    /**
     * setVisibility is called only when the state actually changes. Hiding uses GONE, so the bar
     * takes no layout space.
     */
    private void switchVisibility(boolean show){
        if(show) {
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }
        }
        else{
            if (getVisibility() == VISIBLE) {
                setVisibility(GONE);
            }
        }
    }

    /**
     * Switches tabs in one transaction. The target fragment is created and added on first use, or
     * shown if it already exists, and every other created fragment is hidden; tabs never created
     * are skipped. For example, the first switch from 0 to 1 creates and adds FragmentSetting and
     * hides FragmentGallery. Each tab view's selected state follows the target.
     */
    private void switchTab(int targetIndex){
        if(mCurTabIndex != targetIndex) {
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            for(int i = mTabFragmentList.size() - 1; i >= 0; i --){
                TabItem item = mTabFragmentList.get(i);
                if(item.index == targetIndex){
                    if(item.initialize()) {
                        ft.add(R.id.main_fragment_container, item.fragment);
                    }
                    else{
                        ft.show(item.fragment);
                    }
                }
                else {
                    if (item.fragment != null) {
                        ft.hide(item.fragment);
                    }
                }
                item.tab.setSelected(item.index == targetIndex);
            }
            // commitAllowingStateLoss lets the switch go through even after the activity has saved
            // its state, but such a change is not restored later.
            ft.commitAllowingStateLoss();
            // Recorded after the commit, so a repeat call for the current index returns early and
            // leaves the selection as it is.
            mCurTabIndex = targetIndex;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_camera:{
                // Same privacy gate as tryToConnectCamera. Event 10043 is posted only after it
                // passes.
                if(!PrivacyManager.getInstance().isAllOK()) {
                    PrivacyManager.getInstance().checkDeclareAndItems(getContext());
                    return;
                }
                EventHelper.post(10043);
                // Three outcomes. State 4 on the camera network opens the camera page. On the
                // camera network in any other state, the tap goes through tryToConnectCamera.
                // Otherwise the user is sent to Wi-Fi settings, first through
                // ConnectInstructionDialog when SystemInfo asks for it.
                if(MVCameraClient.getInstance().getState() == 4 && NetUtil.isConnectedToCamera(getContext())){
                    Util.startActivity(getActivity(), NewCameraActivity.class);
                }
                else if(NetUtil.isConnectedToCamera(getContext())){
                    tryToConnectCamera();
                }
                else{
                    if(SystemInfo.willShowPromptForConnectInstruction()){
                        ConnectInstructionDialog dialog = new ConnectInstructionDialog(getActivity());
                        dialog.setOnGoListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                jumpToWifiConnectionPage();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        // Returns here so that settings open only from the dialog's go button.
                        return;
                    }
                    jumpToWifiConnectionPage();
                }
                break;
            }
        }
    }

    private void jumpToWifiConnectionPage() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        getContext().startActivity(intent);
        // Posting 10073 sets wifiSetOpen, which arms the retry that a later 10074 triggers.
        EventHelper.post(10073);
    }

    @Override
    public void didConnectSuccess(MVCameraDevice mvCameraDevice) {
        // 相机连接成功
        MyProgressDialog.dismiss(progressDialog);
        // Go camera control page
        Activity a = getActivity();
        // Once the client reports success, the hosting activity starts NewCameraActivity; the
        // progress dialog is dismissed first.
        if(a != null) {
            Intent intentCameraActivity = new Intent(a, NewCameraActivity.class);
            a.startActivity(intentCameraActivity);
        }
    }

    @Override
    public void didConnectFail(String errMsg) {
        MyProgressDialog.dismiss(progressDialog);
        ToastUtil.toastShow(R.string.connect_camera_failed);
    }

    @Override
    public void didDisconnect(int exceptionType) {
        MyProgressDialog.dismiss(progressDialog);
        // Any value other than 1, 2 or 3 gets the generic disconnect message.
        switch (exceptionType){
            case 1://被其他设备占用
                ToastUtil.toastShow(R.string.camera_on_connect_other);
                break;
            case 2://相机sd卡异常
                ToastUtil.toastShow(R.string.camera_on_storage_state);
                break;
            case 3://相机异常待机
                ToastUtil.toastShow(R.string.camera_on_standby_state);
                break;
            default:
                ToastUtil.toastShow(R.string.camera_disconnect);
                break;
        }
        // mCurrentSSID is set by disconnectCamera and cleared once released, so only that
        // disconnect releases the network.
        if (Util.isNotEmpty(mCurrentSSID)) {
            WiFiConnectManager.getInstance().disconnectWP2WiFi(mCurrentSSID);
            mCurrentSSID = null;
        }
    }

    /**
     * This view leaves the remaining StateListener callbacks empty.
     */
    @Override
    public void didSetWifi(boolean success, String errMsg) {

    }


    @Override
    public void didRestartWifi(boolean success, String errMsg) {

    }

    @Override
    public void didVoltagePercentChanged(int percentage, boolean isExternalPower) {

    }

    @Override
    public void didCameraModeChange(int systemMode, int subMode, int option) {

    }

    @Override
    public void didSwitchCameraModeFail(String errMsg) {

    }

    @Override
    public void didBeginShooting(int layout) {

    }

    @Override
    public void didBeginShootingError(int errCode) {

    }

    @Override
    public void didShootingTimerTick(int seconds, int shotsCount) {

    }

    @Override
    public void didCountDownTimerTick(int seconds) {

    }

    @Override
    public void didEndShooting(String pathShared, int shotsCounts, String errMsg) {

    }

    @Override
    public void didEndShootingError(int errCode) {

    }

    @Override
    public void didSDCardSlowlyWrite() {

    }

    @Override
    public void didWaitSaveVideoDone() {

    }

    @Override
    public void didClippingBegin() {

    }

    @Override
    public void didClippingTimerTick(int seconds) {

    }

    @Override
    public void didClippingEnd(int fileCount) {

    }

    @Override
    public void didReceiveAllSettingItems(int errCode) {

    }

    @Override
    public void didSettingItemChanged(int errCode, int mode, String errMsg) {

    }

    @Override
    public void didWorkStateChange(int workState) {

    }

    @Override
    public void didUpdateStateChange(int updateState) {

    }

    @Override
    public void didStorageMountedStateChanged(int mountState) {

    }

    @Override
    public void didStorageStateChanged(int state, int errCode) {

    }

    @Override
    public void didStorageTotalFreeChanged(int total, int free) {

    }

    @Override
    public void didReceiveCameraNotification(String notification) {

    }

    @Override
    protected void onDetachedFromWindow() {
        // Undoes both registrations made in onAttachedToWindow.
        super.onDetachedFromWindow();
        EventHelper.unRegister(this);
        MVCameraClient.getInstance().removeStateListener(this);
    }

    private String mCurrentSSID;
    /**
     * A context that is not an Activity makes this cast throw ClassCastException.
     */
    private Activity getActivity(){
        return (Activity) getContext();
    }

    public boolean onBackPressed(){
        // True only when tab 0 is showing and its fragment consumes back; otherwise the caller
        // handles back. Tab 0's fragment exists whenever mCurTabIndex is 0, because switchTab
        // creates it before setting the index.
        return (mCurTabIndex == 0 && mTabFragmentList.get(0).fragment.onBackPressed());
    }

    /**
     * Acts only when the client reports a connecting camera and the phone is on the camera
     * network. The SSID is saved before the disconnect call so that didDisconnect can release that
     * Wi-Fi afterwards.
     */
    public void disconnectCamera() {
        MVCameraDevice oldCam = MVCameraClient.getInstance().connectingCamera();
        if (oldCam != null && NetUtil.isConnectedToCamera(getContext())) {
            mCurrentSSID = oldCam.getSSID();
            MVCameraClient.getInstance().disconnectCamera();
        }
    }

    /**
     * Holds a tab's index, fragment class and tab view; the fragment itself is created on first
     * selection.
     */
    private class TabItem{
        public TabItem(int index, Class<? extends BaseFragment> clazz, View tab){
            this.index = index;
            this.clazz = clazz;
            this.tab = tab;
            // Clicking a tab view switches to that tab's own index.
            this.tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchTab(TabItem.this.index);
                }
            });
        }
        int index;
        Class<? extends BaseFragment> clazz;
        BaseFragment fragment;
        View tab;

        /**
         * Returns true only on the call that creates the fragment, which tells switchTab to add it
         * rather than show it. newInstance needs an accessible no-argument constructor, and any
         * failure becomes a RuntimeException without the original cause.
         */
        public boolean initialize(){
            if(fragment == null){
                try {
                    fragment = clazz.newInstance();
                    return true;
                } catch (Exception e) {
                    throw new RuntimeException("fragment initialize fail in TabItem !!");
                }
            }
            return false;
        }
    }
}
