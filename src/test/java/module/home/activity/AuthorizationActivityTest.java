/*
 * Checks the permissions screen. Each switch mirrors the current permission grant. Tapping an
 * ungranted switch explains the permission, asks for it, and reflects the answer. Tapping a
 * granted switch offers the app's system settings page. Robolectric records permission requests
 * without answering them, so the tests feed results back through onRequestPermissionsResult
 * themselves.
 */
package module.home.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.madv360.madv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {

    /**
     * The exact order in which the location switch is expected to request its two permissions.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private AuthorizationActivity mActivity;

    @Before
    public void setUp() {
        // Storage is granted before the activity is built, because the switches read the grants
        // when the screen is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mActivity = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
    }

    @Test
    public void eachSwitchShowsTheLiveGrant() {
        // Only storage is granted, so only the SD switch starts selected.
        assertTrue(mActivity.findViewById(R.id.auth_sd_switcher).isSelected());
        assertFalse(mActivity.findViewById(R.id.auth_lbs_switcher).isSelected());
        assertFalse(mActivity.findViewById(R.id.auth_record_switcher).isSelected());
    }

    @Test
    public void anUngrantedSwitchExplainsThenAsksAndAGrantTurnsItOn() {
        mActivity.findViewById(R.id.auth_lbs_switcher).performClick();
        assertTrue(Ui.texts(Ui.dialogRoot()).contains(mActivity.getString(R.string.permission_content_location)));
        // Tapping agree in the explanation dialog is what sends the permission request.
        Ui.clickInDialog(mActivity.getString(R.string.agree));
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // Answering with two grants, under the request code the activity itself used, must turn
        // the location switch on.
        mActivity.onRequestPermissionsResult(request.requestCode, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(mActivity.findViewById(R.id.auth_lbs_switcher).isSelected());
    }

    @Test
    public void aDenialShowsTheSettingsHelp() {
        mActivity.findViewById(R.id.auth_record_switcher).performClick();
        Ui.clickInDialog(mActivity.getString(R.string.agree));
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // The recorded permissions are echoed back, with a single denial for the single permission
        // asked for.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(mActivity.findViewById(R.id.auth_record_switcher).isSelected());
        // A denial leaves the switch off and opens a dialog that explains the settings route for
        // audio.
        assertTrue(Ui.texts(Ui.dialogRoot()).contains(mActivity.getString(R.string.madv_helper_audio_message)));
    }

    @Test
    public void aGrantedSwitchOffersTheAppSettingsPage() {
        // Storage is already granted, so tapping its switch skips the request. It shows a dialog
        // about cancelling the grant, whose settings button opens the app details page.
        mActivity.findViewById(R.id.auth_sd_switcher).performClick();
        assertTrue(Ui.texts(Ui.dialogRoot()).contains(mActivity.getString(R.string.authorization_cancel)));
        Ui.clickInDialog(mActivity.getString(R.string.madv_helper_setting));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());
    }
}
