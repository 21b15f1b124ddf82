package module.home.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.madv360.madv.R;

import module.home.activity.AuthorizationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.StubServer;
import testsupport.Ui;
import uikit.component.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingTest {

    private String mSerial = "setting-" + System.nanoTime();
    private Activity mActivity;
    private boolean mRevoked;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        mActivity = Robolectric.setupActivity(Activity.class);
        Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, mSerial);
        mActivity.getFragmentManager().beginTransaction().add(android.R.id.content, new FragmentSetting()).commitNow();
        PrivacyManager.getInstance().agreeAll();
        PrivacyManager.getInstance().setOnAgreeListener(new PrivacyManager.OnAgreeListener() {
            public void onAgree() {
            }

            public void onCancel() {
            }

            public void onRevoke() {
                mRevoked = true;
            }
        });
    }

    private Intent click(int id) {
        mActivity.findViewById(id).performClick();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @org.robolectric.annotation.Config(qualifiers = "zh")
    @Test
    public void rowsOpenAuthorizationAndTheServerPagesOfTheLanguage() throws Exception {
        assertEquals(AuthorizationActivity.class.getName(), click(R.id.setting_authorization).getComponent().getClassName());
        String url = click(R.id.setting_user_agreement).getStringExtra("weburl");
        assertEquals(StubServer.baseUrl() + "pages/agreement_zh.html", url);
        Intent privacy = click(R.id.setting_privacy_policy);
        assertEquals(StubServer.baseUrl() + "pages/privacy_zh.html", privacy.getStringExtra("weburl"));
        assertTrue(privacy.hasExtra("download_url"));
        assertTrue(StubServer.get("pages/privacy_zh.html").contains("lang=\"zh\""));
    }

    @Test
    public void revokeIsRecordedThenClearsConsentAndOnServerErrorKeepsIt() throws Exception {
        click(R.id.setting_revoke);
        Ui.clickInDialog("OK");
        StubServer.idleUntil(() -> mRevoked);
        assertFalse(PrivacyManager.getInstance().getUserAgreementStatus() || PrivacyManager.getInstance().getPrivacyPolicyStatus());
        assertEquals("{\"rval\":0,\"agreed\":[],\"log\":[3]}", StubServer.get("api/privacy/status?serial=" + mSerial));

        PrivacyManager.getInstance().agreeAll();
        mRevoked = false;
        StubServer.stop();
        click(R.id.setting_revoke);
        Ui.clickInDialog("OK");
        StubServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mActivity.getString(R.string.madv_network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(PrivacyManager.getInstance().isAllOK() && !mRevoked);
    }
}
