/*
 * Robolectric tests of the consent dialogs shown when the launcher screen starts, run against a
 * stub server. Each test starts from no stored consent and a new serial. The tests expect the
 * following: agreeing to the first dialog brings up a second one; each agreement is recorded on
 * the server in turn; MainActivity starts once both are recorded. If the server is down, the
 * dialog stays open with a network-error toast, and Cancel still moves on. The render and feedback
 * dialogs pass the button's answer to a callback.
 */
package uikit.component;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.madv360.madv.R;

import module.home.activity.AppLauncherActivity;
import module.home.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.StubServer;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class PrivacyManagerTest {

    private String mSerial;
    private Activity mActivity;
    private Dialog mDialog;

    @Before
    public void setUp() throws Exception {
        // The server has to run before the launcher activity is built, because the activity shows
        // the dialog whose request goes to it.
        StubServer.start();
        PrivacyManager.getInstance().disagreeAll();
        mSerial = StubServer.newSerial();
        mActivity = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
    }

    /**
     * Agree is expected to stay disabled until the check box is ticked. The dialog is kept in
     * mDialog so that callers can later check whether it closed.
     */
    private void tickAndAgree() {
        mDialog = ShadowDialog.getLatestDialog();
        assertFalse(Ui.find(Ui.dialogRoot(), "Agree").isEnabled());
        mDialog.findViewById(R.id.iv_check).performClick();
        Ui.clickInDialog("Agree");
    }

    private void assertMainStarted() throws Exception {
        // The screen only starts after the consent request returns on the main thread, so this
        // waits for that request before reading the started intent.
        StubServer.idleUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstLaunchRecordsBothConsentsThenGoesOn() throws Exception {
        tickAndAgree();
        // Waits until the first dialog has closed and a second dialog is showing.
        StubServer.idleUntil(() -> !mDialog.isShowing() && ShadowDialog.getLatestDialog().isShowing());
        // Type 2 is the user agreement in Api.agreePrivacy, so only the first consent is recorded
        // at this point.
        assertEquals("{\"rval\":0,\"agreed\":[2],\"log\":[2]}", StubServer.get("api/privacy/status?serial=" + mSerial));
        tickAndAgree();
        assertMainStarted();
        assertTrue(PrivacyManager.getInstance().isAllOK());
        assertEquals("{\"rval\":0,\"agreed\":[2,1],\"log\":[2,1]}", StubServer.get("api/privacy/status?serial=" + mSerial));
    }

    @Test
    public void serverDownKeepsTheDialogAndCancelGoesOn() throws Exception {
        // With the server stopped, agreePrivacy cannot succeed, so the consent is expected to stay
        // unrecorded.
        StubServer.stop();
        tickAndAgree();
        StubServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mActivity.getString(R.string.madv_network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(mDialog.isShowing() && !PrivacyManager.getInstance().isAllOK());
        Ui.find(mDialog.getWindow().getDecorView(), "Cancel").performClick();
        assertFalse(mDialog.isShowing());
        assertMainStarted();
    }

    @Test
    public void renderAndFeedbackDialogsAreNotCancellableAndCallBackTheButton() {
        final java.util.List<Boolean> answers = new java.util.ArrayList<>();
        Func1<Boolean> func = new Func1<Boolean>() {
            @Override
            public void call(Boolean ok) {
                answers.add(ok);
            }
        };
        PrivacyManager.getInstance().showRenderDialog(mActivity, func);
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        Ui.clickInDialog("Agree");
        PrivacyManager.getInstance().showRenderDialog(mActivity, func);
        Ui.clickInDialog("Disagree");
        PrivacyManager.getInstance().showFeedbackDialog(mActivity, func);
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        Ui.clickInDialog("Cancel");
        // Expected in call order: Agree gives true, Disagree gives false, and Cancel on the
        // feedback dialog gives false.
        assertEquals(java.util.List.of(true, false, false), answers);
    }
}
