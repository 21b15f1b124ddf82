/*
 * Exercises the home activity. Tab switching adds each fragment once and then shows or hides it.
 * The back key needs to be pressed twice. Bus events hide or show the tab bar and close the
 * screen. The consent flow runs again after a revoke. setUp agrees to everything and builds a
 * resumed activity. tearDown destroys it unless a test already has.
 */
package module.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;

import com.madv360.madv.R;

import foundation.helper.SystemInfo;

import java.util.Date;

import module.home.fragment.ConnectInstructionDialog;
import module.home.fragment.FragmentGallery;
import module.home.fragment.FragmentSetting;
import module.home.udisk.OTGActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.StubServer;
import testsupport.Ui;
import uikit.component.EventHelper;
import uikit.component.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        PrivacyManager.getInstance().agreeAll();
        // snoozes the update offer that a running stub server would put over the dialogs under test
        SystemInfo.setLatestCancelDownloadTime(RuntimeEnvironment.getApplication(), new Date());
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Drains work the activity posted during setup, so fragments and views are in place before
        // any test looks at them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // A test may have destroyed the activity itself, and destroying it twice would fail the
        // lifecycle controller.
        if (!mActivity.isDestroyed()) {
            mController.pause().stop().destroy();
        }
    }

    /**
     * Returns the first attached fragment of the class, or null. The tab tests use it to find the
     * exact instance.
     */
    private Fragment inContainer(Class<?> clazz) {
        for (Fragment f : mActivity.getFragmentManager().getFragments()) {
            if (clazz.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Sends a USB attach broadcast and counts the OTG screens it starts. The loop drains every
     * recorded start, because getNextStartedActivity removes each intent it returns, and it counts
     * only OTGActivity among them.
     */
    private int otgScreensOnAttach() {
        mActivity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        int screens = 0;
        for (Intent it; (it = shadowOf(mActivity).getNextStartedActivity()) != null; ) {
            screens += OTGActivity.class.getName().equals(it.getComponent().getClassName()) ? 1 : 0;
        }
        return screens;
    }

    @Test
    public void tabsAddEachFragmentOnceThenShowAndHideIt() {
        Fragment gallery = inContainer(FragmentGallery.class);
        assertTrue(gallery.isVisible());
        mActivity.findViewById(R.id.tv_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment setting = inContainer(FragmentSetting.class);
        assertTrue(setting.isVisible());
        assertTrue(gallery.isHidden());
        assertTrue(mActivity.findViewById(R.id.tv_setting).isSelected());
        mActivity.findViewById(R.id.tv_gallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(gallery, inContainer(FragmentGallery.class));
        assertTrue(gallery.isVisible());
        assertTrue(setting.isHidden());
        // Exactly two fragments after going back to the gallery shows that switching tabs reuses
        // the existing fragments rather than adding new ones.
        assertEquals(2, mActivity.getFragmentManager().getFragments().size());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        // The first back press only shows the press-again toast; the second finishes the screen.
        mActivity.onBackPressed();
        assertEquals(mActivity.getString(R.string.back_press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void eventsHideAndShowTheTabBarAndCloseTheScreen() {
        View tabView = mActivity.findViewById(R.id.main_tab_view);
        // The asserts define the events: 10045 hides the tab bar, 10046 shows it again, and 10078
        // finishes the activity.
        EventHelper.post(10045);
        assertEquals(View.GONE, tabView.getVisibility());
        EventHelper.post(10046);
        assertEquals(View.VISIBLE, tabView.getVisibility());
        EventHelper.post(10078);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void agreeingAgainAfterARevokeKeepsTheScreenWorking() throws Exception {
        StubServer.start();
        mActivity.findViewById(R.id.tv_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mActivity.findViewById(R.id.setting_revoke).performClick();
        Ui.clickInDialog("OK");
        // The revoke completes asynchronously through the stub server, so the test waits for the
        // consent state to flip.
        StubServer.idleUntil(() -> !PrivacyManager.getInstance().isAllOK());
        mActivity.findViewById(R.id.iv_camera).performClick();
        // After a revoke, tapping the camera brings up two consent dialogs in a row. Each one
        // needs its check box ticked and Agree tapped, and the test waits until each has closed
        // before handling the next.
        for (int step = 0; step < 2; step++) {
            Dialog consent = ShadowDialog.getLatestDialog();
            consent.findViewById(R.id.iv_check).performClick();
            Ui.clickInDialog("Agree");
            StubServer.idleUntil(() -> !consent.isShowing());
        }
        assertTrue(PrivacyManager.getInstance().isAllOK());
        mActivity.findViewById(R.id.iv_camera).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectInstructionDialog);
        // With consent restored, a USB attach opens exactly one OTG screen.
        assertEquals(1, otgScreensOnAttach());
        EventHelper.post(10078);
        assertTrue(mActivity.isFinishing());
        mController.pause().stop().destroy();
        // After destroy, the same broadcast must open none, which shows the USB receiver no longer
        // acts.
        assertEquals(0, otgScreensOnAttach());
    }
}
