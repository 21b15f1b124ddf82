package uikit.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import com.madv360.madv.R;

import module.home.activity.AppLauncherActivity;
import module.home.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.StubServer;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class PrivacyManagerTest {

    private String mSerial = "consent-" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, mSerial);
        PrivacyManager.getInstance().disagreeAll();
    }

    /** Ticks the box of the latest dialog and agrees; returns the page its link opens. */
    private Intent tickAndAgree(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(Ui.find(Ui.dialogRoot(), "Agree").isEnabled());
        dialog.findViewById(R.id.tv_link_title).performClick();
        dialog.findViewById(R.id.iv_check).performClick();
        Ui.clickInDialog("Agree");
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstLaunchRecordsBothConsentsThenGoesOn() throws Exception {
        AppLauncherActivity activity = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
        Dialog userAgreement = ShadowDialog.getLatestDialog();
        Intent page = tickAndAgree(activity);
        String base = StubServer.baseUrl();
        assertEquals(base + "pages/agreement_en.html", page.getStringExtra("weburl"));
        StubServer.idleUntil(() -> ShadowDialog.getLatestDialog() != userAgreement && ShadowDialog.getLatestDialog().isShowing()
                && Ui.texts(Ui.dialogRoot()).contains(activity.getString(R.string.declare_and_items_hint_for_first_time)));
        assertFalse(userAgreement.isShowing());
        page = tickAndAgree(activity);
        assertEquals(base + "pages/privacy_en.html", page.getStringExtra("weburl"));
        assertTrue(page.hasExtra("download_url"));
        StubServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PrivacyManager.getInstance().isAllOK());
        assertEquals("{\"rval\":0,\"agreed\":[2,1],\"log\":[2,1]}", StubServer.get("api/privacy/status?serial=" + mSerial));
        assertTrue(StubServer.get("pages/agreement_en.html").contains("User agreement"));
    }

    @Test
    public void serverDownKeepsTheDialogAndCancelGoesOn() throws Exception {
        StubServer.stop();
        AppLauncherActivity activity = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        tickAndAgree(activity);
        StubServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.madv_network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(PrivacyManager.getInstance().getUserAgreementStatus());
        Ui.find(dialog.getWindow().getDecorView(), "Cancel").performClick();
        assertFalse(dialog.isShowing());
        StubServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
