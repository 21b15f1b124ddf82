/*
 * Checks the launch screen in both consent states. With everything agreed, it must start
 * MainActivity and finish on its own after half a second. With nothing agreed, it must show the
 * privacy consent dialog and start nothing.
 */
package module.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.madv360.madv.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Ui;
import uikit.component.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherActivityTest {

    @Test
    public void withConsentItOpensTheMainScreenAfterHalfASecondAndFinishes() {
        PrivacyManager.getInstance().agreeAll();
        AppLauncherActivity activity = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
        // After 400 ms of simulated time nothing has started. Another 100 ms (500 ms in total)
        // must start MainActivity, which brackets the delay from both sides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutConsentTheConsentDialogOpensOverIt() {
        // The consent state lives in the PrivacyManager singleton, so it is set before the
        // activity is built.
        PrivacyManager.getInstance().disagreeAll();
        AppLauncherActivity activity = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Ui.texts(Ui.dialogRoot()).contains(activity.getString(R.string.declare_and_items_hint_for_privacy)));
        // While the dialog is up, the launcher must not move on to any other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
