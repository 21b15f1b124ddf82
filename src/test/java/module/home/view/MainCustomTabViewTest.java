/*
 * Tests the main screen's camera button and camera connection handling. Each test fakes a Wi-Fi
 * SSID and active network on the shadow managers, launches MainActivity, taps the camera view and
 * checks dialogs, toasts, started intents and the what values of Messages posted on the default
 * EventBus. setUp clears the static MVCameraClient instance and registers the Events collector;
 * tearDown unregisters it, destroys the activity and resets the disconnect-on-exit flag. launch
 * must run before tapCamera and nextStarted, which use mActivity.
 */
package module.home.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.PopupWindow;

import bootstrap.appContainer.AppConst;

import com.madv360.madv.R;
import com.madv360.madv.connection.MVCameraClient;

import de.greenrobot.event.EventBus;

import foundation.helper.SystemInfo;

import java.time.Duration;
import java.util.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import module.home.activity.MainActivity;
import module.home.activity.NewCameraActivity;
import module.home.fragment.ConnectInstructionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Ui;
import uikit.component.EventHelper;
import uikit.component.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class MainCustomTabViewTest {

    /**
     * Both location permissions, granted or reported together.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Records the what of every posted event in arrival order; the cast assumes each event on the
     * default bus is a Message.
     */
    public static class Events {
        public final List<Integer> whats = new ArrayList<>();

        public void onEvent(Object e) {
            whats.add(((Message) e).what);
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Events mEvents = new Events();
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // Cleared by reflection so each test builds a fresh camera client instead of reusing one
        // connected in an earlier test.
        ReflectionHelpers.setStaticField(MVCameraClient.class, "sInstance", null);
        PrivacyManager.getInstance().agreeAll();
        // snoozes the update offer that a running stub server would put over the dialogs under test
        SystemInfo.setLatestCancelDownloadTime(mApp, new Date());
        EventBus.getDefault().register(mEvents);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(mEvents);
        // mController is set only by launch, which every test calls.
        mController.pause().stop().destroy();
        // One test sets this static flag; resetting it keeps later tests unaffected.
        AppConst.sDisconnectCameraWhenExitingApp = false;
    }

    private void launch() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets both the Wi-Fi connection info and a connected active Wi-Fi NetworkInfo, so code that
     * checks either one sees the given SSID.
     */
    private void network(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(mApp.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void tapCamera() {
        mActivity.findViewById(R.id.iv_camera).performClick();
        idle();
    }

    private String nextStarted() {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // Each call consumes one started intent: its action if it has one, else its component
        // class name, or null when none is pending.
        return intent == null ? null : intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void cameraTapWithoutConsentStartsOnlyTheConsentFlow() {
        PrivacyManager.getInstance().disagreeAll();
        SystemInfo.setPrivacyTips(true);
        network("QJXJ_0001");
        launch();
        // Nothing shows before the tap, so the dialog below comes from the camera button.
        assertNull(ShadowDialog.getLatestDialog());
        tapCamera();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_declare_hint));
        // Without consent, the tap shows only the privacy dialog: no 10043 event and no started
        // screen.
        assertFalse(mEvents.whats.contains(10043));
        assertNull(nextStarted());
    }

    @Test
    public void offCameraWifiInstructionsThenOneConnectOnReturn() {
        shadowOf(mApp).grantPermissions(LOCATION);
        network("Home");
        launch();
        tapCamera();
        ConnectInstructionDialog dialog = (ConnectInstructionDialog) ShadowDialog.getLatestDialog();
        // Ticking "don't show" before Go means the next off-camera tap must skip the dialog.
        dialog.findViewById(R.id.cb_connect_instruction_dont_show).performClick();
        dialog.findViewById(R.id.btn_connect_instruction_go).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted());
        WifiManager wifi = mApp.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        // Resuming with Wi-Fi off gives a toast asking for the camera's network instead of
        // connecting.
        mController.pause().resume();
        assertEquals(mApp.getString(R.string.pls_connect_to_wifi_starts_with_qjxj), ShadowToast.getTextOfLatestToast());

        tapCamera();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted());
        // The latest dialog is still the first one, so the second tap opened settings without a
        // new dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        wifi.setWifiEnabled(true);
        network("QJXJ_0001");
        // Returning on the camera SSID starts NewCameraActivity once; the later resume at 342
        // starts nothing.
        mController.pause().resume();
        idle();
        assertEquals(NewCameraActivity.class.getName(), nextStarted());
        mController.pause().resume();
        idle();
        assertNull(nextStarted());
    }

    @Test
    public void onCameraWifiAsksLocationThenConnectsToTheCameraScreen() {
        network("QJXJ_0001");
        launch();
        tapCamera();
        Ui.clickInDialog(mApp.getString(R.string.agree));
        // Agreeing starts the system permission request activity, since location is not yet
        // granted.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted());
        shadowOf(mApp).grantPermissions(LOCATION);
        // Two zeros are PERMISSION_GRANTED for both permissions.
        mActivity.onRequestPermissionsResult(0, LOCATION, new int[2]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Leaving the camera network while the connect dialog shows makes the connect fail with a
        // toast and no screen start.
        network("Home");
        idle();
        assertEquals(mApp.getString(R.string.connect_camera_failed), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        network("QJXJ_0001");
        tapCamera();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(NewCameraActivity.class.getName(), nextStarted());
        tapCamera();
        assertEquals(NewCameraActivity.class.getName(), nextStarted());
        // 10043 is counted across all taps in this test: three posts in total.
        assertEquals(3, Collections.frequency(mEvents.whats, 10043));
    }

    @Test
    public void backReturnsToCameraThenLeavingDisconnectsAndForgetsItsWifi() {
        shadowOf(mApp).grantPermissions(LOCATION);
        network("QJXJ_0001");
        WifiManager wifi = mApp.getSystemService(WifiManager.class);
        WifiConfiguration config = new WifiConfiguration();
        // SSIDs in a WifiConfiguration are stored in double quotes, so the network removal below
        // can match it.
        config.SSID = "\"QJXJ_0001\"";
        wifi.addNetwork(config);
        launch();
        tapCamera();
        // Discards the intent from the tap so the back press's start is the next one read.
        nextStarted();
        // After this event, back returns to the camera screen rather than finishing.
        EventHelper.post(10042);
        mActivity.onBackPressed();
        assertEquals(NewCameraActivity.class.getName(), nextStarted());
        assertFalse(mActivity.isFinishing());

        AppConst.sDisconnectCameraWhenExitingApp = true;
        mActivity.onBackPressed();
        // With the flag on, two back presses finish the activity, show the disconnect toast and
        // remove the camera's saved network.
        mActivity.onBackPressed();
        idle();
        assertTrue(mActivity.isFinishing());
        assertEquals(mApp.getString(R.string.camera_disconnect), ShadowToast.getTextOfLatestToast());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        MainCustomTabView tabView = mActivity.findViewById(R.id.main_tab_view);
        int[] toasts = {R.string.camera_on_connect_other, R.string.camera_on_storage_state, R.string.camera_on_standby_state, R.string.camera_disconnect};
        // Disconnect types 1 to 4 map in order to the toasts in the array.
        for (int type = 1; type <= 4; type++) {
            tabView.didDisconnect(type);
            assertEquals(mApp.getString(toasts[type - 1]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void guidePopupShowsOnTheFirstLaunchOnly() {
        launch();
        // The guide popup appears after a delay, so the looper clock is moved on 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        assertTrue(popup instanceof GuidePopup && popup.isShowing());
        popup.dismiss();
        mController.pause().stop().destroy();
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The latest popup is still the first one, so the second launch showed none.
        assertEquals(popup, shadowOf(mApp).getLatestPopupWindow());
    }
}
