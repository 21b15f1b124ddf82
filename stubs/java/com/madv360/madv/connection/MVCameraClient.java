// Stand-in for the camera's client library: it connects to the camera when the phone is on the
// camera's Wi-Fi network, reads the camera's own data (stubs/resources/camera_device.properties) into
// SystemInfo, and tells its listeners on the main thread.
package com.madv360.madv.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import bootstrap.appContainer.App;

import com.madv360.madv.model.MVCameraDevice;

import foundation.helper.NetUtil;
import foundation.helper.SystemInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MVCameraClient {

    private static final int STATE_NOT_CONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 4;

    private static MVCameraClient sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<StateListener> mListeners = new ArrayList<>();
    private int mState = STATE_NOT_CONNECTED;
    private MVCameraDevice mDevice;

    public static synchronized MVCameraClient getInstance() {
        if (sInstance == null) {
            sInstance = new MVCameraClient();
        }
        return sInstance;
    }

    public int getState() {
        return mState;
    }

    public MVCameraDevice connectingCamera() {
        return mDevice;
    }

    public void addStateListener(StateListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeStateListener(StateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The connect runs on the main looper after this call returns, as the camera's answer would.
     */
    public void connectCamera() {
        mState = STATE_CONNECTING;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = App.getContext();
                if (!NetUtil.isConnectedToCamera(context)) {
                    mState = STATE_NOT_CONNECTED;
                    mDevice = null;
                    for (StateListener l : new ArrayList<>(mListeners)) {
                        l.didConnectFail("not on the camera's Wi-Fi");
                    }
                    return;
                }
                Properties data = new Properties();
                try (InputStream in = MVCameraClient.class.getResourceAsStream("/camera_device.properties")) {
                    data.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                SystemInfo.setCameraVersionName(context, data.getProperty("firmware_version"));
                SystemInfo.setCameraSerialID(context, data.getProperty("serial_id"));
                SystemInfo.setRemoterVersionName(context, data.getProperty("remoter_version"));
                mDevice = new MVCameraDevice(NetUtil.getWifiSSID(context));
                mState = STATE_CONNECTED;
                for (StateListener l : new ArrayList<>(mListeners)) {
                    l.didConnectSuccess(mDevice);
                }
            }
        });
    }

    public void disconnectCamera() {
        mState = STATE_NOT_CONNECTED;
        mDevice = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StateListener l : new ArrayList<>(mListeners)) {
                    l.didDisconnect(0);
                }
            }
        });
    }

    public interface StateListener {
        void didConnectSuccess(MVCameraDevice mvCameraDevice);

        void didConnectFail(String errMsg);

        void didDisconnect(int exceptionType);

        void didSetWifi(boolean success, String errMsg);

        void didRestartWifi(boolean success, String errMsg);

        void didVoltagePercentChanged(int percentage, boolean isExternalPower);

        void didCameraModeChange(int systemMode, int subMode, int option);

        void didSwitchCameraModeFail(String errMsg);

        void didBeginShooting(int layout);

        void didBeginShootingError(int errCode);

        void didShootingTimerTick(int seconds, int shotsCount);

        void didCountDownTimerTick(int seconds);

        void didEndShooting(String pathShared, int shotsCounts, String errMsg);

        void didEndShootingError(int errCode);

        void didSDCardSlowlyWrite();

        void didWaitSaveVideoDone();

        void didClippingBegin();

        void didClippingTimerTick(int seconds);

        void didClippingEnd(int fileCount);

        void didReceiveAllSettingItems(int errCode);

        void didSettingItemChanged(int errCode, int mode, String errMsg);

        void didWorkStateChange(int workState);

        void didUpdateStateChange(int updateState);

        void didStorageMountedStateChanged(int mountState);

        void didStorageStateChanged(int state, int errCode);

        void didStorageTotalFreeChanged(int total, int free);

        void didReceiveCameraNotification(String notification);
    }
}
