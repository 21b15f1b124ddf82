/*
 * Checks the settings fragment hosted in a bare Activity. Each row opens its screen or the Chinese
 * agreement and privacy pages on the stub server. Revoke clears both consents, notifies the
 * registered listener once and logs to the server. When the server is down, revoke shows a network
 * error and leaves consent untouched.
 */
package module.home.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.madv360.madv.R;

import module.home.activity.AuthorizationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import testsupport.StubServer;
import testsupport.Ui;
import uikit.component.PrivacyManager;

/**
 * The test class is its own agree listener, so mRevokes counts the onRevoke callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentSettingTest implements PrivacyManager.OnAgreeListener {

    private Activity mActivity;
    private int mRevokes;

    public void onAgree() {
    }

    public void onCancel() {
    }

    public void onRevoke() {
        mRevokes++;
    }

    /**
     * Clicks a view and returns the intent it started, or null if it started none.
     */
    private Intent click(int id) {
        mActivity.findViewById(id).performClick();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    /**
     * The zh qualifier makes the fragment pick the _zh page URLs asserted below.
     */
    @Config(qualifiers = "zh")
    @Test
    public void rowsOpenTheirScreensAndRevokeWorks() throws Exception {
        StubServer.start();
        String serial = StubServer.newSerial();
        mActivity = Robolectric.setupActivity(Activity.class);
        // commitNow attaches the fragment synchronously, so its rows can be found right away.
        mActivity.getFragmentManager().beginTransaction().add(android.R.id.content, new FragmentSetting()).commitNow();
        PrivacyManager.getInstance().agreeAll();
        PrivacyManager.getInstance().setOnAgreeListener(this);

        assertEquals(AuthorizationActivity.class.getName(), click(R.id.setting_authorization).getComponent().getClassName());
        assertEquals(StubServer.baseUrl() + "pages/agreement_zh.html", click(R.id.setting_user_agreement).getStringExtra("weburl"));
        Intent privacy = click(R.id.setting_privacy_policy);
        assertEquals(StubServer.baseUrl() + "pages/privacy_zh.html", privacy.getStringExtra("weburl"));
        assertTrue(privacy.hasExtra("download_url"));
        StubServer.get("pages/privacy_zh.html");

        click(R.id.setting_revoke);
        Ui.clickInDialog("OK");
        StubServer.idleUntil(() -> mRevokes == 1);
        assertFalse(PrivacyManager.getInstance().getUserAgreementStatus() || PrivacyManager.getInstance().getPrivacyPolicyStatus());
        // After a revoke, the server records nothing agreed and one log entry for this serial.
        assertEquals("{\"rval\":0,\"agreed\":[],\"log\":[3]}", StubServer.get("api/privacy/status?serial=" + serial));

        PrivacyManager.getInstance().agreeAll();
        // With the server stopped, the revoke request fails.
        StubServer.stop();
        click(R.id.setting_revoke);
        Ui.clickInDialog("OK");
        StubServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mActivity.getString(R.string.madv_network_error), ShadowToast.getTextOfLatestToast());
        // On that failure the consent stays agreed and onRevoke is not called again, so the count
        // remains 1.
        assertTrue(PrivacyManager.getInstance().isAllOK() && mRevokes == 1);
    }
}
