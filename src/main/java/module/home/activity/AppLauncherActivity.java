/*
 * Launch screen that decides where the user goes after privacy is settled. On creation it asks
 * PrivacyManager whether every privacy item is accepted. If not, it registers itself as the agree
 * listener and lets PrivacyManager run its prompts; onAgree and onCancel both continue the same
 * way. startMainActivity schedules a jump 500 ms later through UiThreadExecutor: to AdActivity
 * when AdHelper reports an ad will show, otherwise to MainActivity, finishing this screen either
 * way. A flag set by the settings help dialog makes onResume retry that path when the user comes
 * back.
 */
package module.home.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.madv360.madv.R;
import com.madv360.madv.common.UiThreadExecutor;

import foundation.helper.SystemInfo;

import java.util.Calendar;
import java.util.Date;

import uikit.component.AdHelper;
import uikit.component.BaseActivity;
import uikit.component.PrivacyManager;
import uikit.component.Util;
import uikit.component.base.BaseBottomDialog;
import uikit.component.base.BottomTextDialog;

public class AppLauncherActivity extends BaseActivity implements PrivacyManager.OnAgreeListener {

    /**
     * Last help dialog shown, kept so showHelpDialog does not stack a second one while this one is
     * still visible.
     */
    private BaseBottomDialog mPermissionDialog;
    /**
     * Set when the help dialog sends the user to the system app-details screen; onResume checks
     * and clears it.
     */
    private boolean mGoSettingPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PrivacyManager.getInstance().isAllOK()) {
            // The listener is registered before checkDeclareAndItems, so any agree or cancel
            // callback raised by the check reaches this activity.
            PrivacyManager.getInstance().setOnAgreeListener(this);
            PrivacyManager.getInstance().checkDeclareAndItems(this);
        } else {
            startMainActivity();
        }
    }

    /**
     * Saves the current version name as the previous one before comparing. A first run (no stored
     * version) or an upgrade (current compares above stored) goes to startAppGuideActivity. On the
     * same or a lower version, the stored last-show time decides: it is overwritten with now
     * first, then the old value plus 7 days is compared with now. Example: last shown on the 1st
     * and now the 9th gives a limit of the 8th, which has passed, so the guide path runs. With no
     * stored time, the guide path also runs.
     */
    private void checkVersion() {
        String preAppVersion = SystemInfo.getPreAppVersionName(this);
        String curAppVersion = SystemInfo.getAppVersionName(this);
        SystemInfo.setPreAppVersionName(this, curAppVersion);
        if (!Util.isEmpty(preAppVersion) && Util.compareVersion(curAppVersion, preAppVersion) <= 0) {
            Date latestLauncherShowTime = SystemInfo.getLatestLauncherShowTime(this);
            SystemInfo.setLatestLauncherShowTime(this, new Date());
            if (latestLauncherShowTime != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(latestLauncherShowTime);
                cal.add(Calendar.DAY_OF_MONTH, 7);
                Date newTime = cal.getTime();
                Date nowTime = new Date();
                if (nowTime.after(newTime)) {
                    startAppGuideActivity();
                } else {
                    startMainActivity();
                }
            } else {
                startAppGuideActivity();
            }
        } else {
            startAppGuideActivity();
        }
    }

    /**
     * Schedules, 500 ms later, a start of MainActivity and finishes this activity; unlike
     * startMainActivity it never consults AdHelper.
     */
    private void startAppGuideActivity() {
        UiThreadExecutor.runTask("startMainActivity", new Runnable() {

            @Override
            public void run() {
                Util.startActivity(AppLauncherActivity.this, MainActivity.class);
                AppLauncherActivity.this.finish();
            }
        }, 500);

    }

    private void startMainActivity() {
        // Both branches finish this activity after starting the next one, so pressing back from
        // there does not return to the launch screen.
        UiThreadExecutor.runTask("startMainActivity", new Runnable() {

            @Override
            public void run() {
                if (AdHelper.obtain().willShowAd()) {
                    Util.startActivity(AppLauncherActivity.this, AdActivity.class);
                    AppLauncherActivity.this.finish();
                    // Called right after finish so the ad screen fades in with no exit animation
                    // for this one.
                    AppLauncherActivity.this.overridePendingTransition(R.anim.dark_fade_in, 0);
                } else {
                    Util.startActivity(AppLauncherActivity.this, MainActivity.class);
                    AppLauncherActivity.this.finish();
                }
            }
        }, 500);
    }

    @Override
    public void onAgree() {
        startMainActivity();
    }

    @Override
    public void onCancel() {
        // Cancelling the privacy prompt still continues into the app, exactly as agreeing does.
        startMainActivity();
    }

    @Override
    public void onRevoke() {
        // ignore
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reached on return from the settings screen opened by the help dialog. The flag is
        // cleared before onAgree so a later resume does not navigate again.
        if (mGoSettingPermission) {
            mGoSettingPermission = false;
            onAgree();
        }
    }

    private void showHelpDialog() {

        // Builds a bottom dialog with the storage help text. Its positive button sets
        // mGoSettingPermission and opens this app's page in system settings through a package:
        // URI, so the next onResume continues through onAgree.
        if (!BaseBottomDialog.isDialogShowing(mPermissionDialog)) {

            mPermissionDialog = BottomTextDialog.obtain(this)
                    .content(R.string.madv_helper_storage_message)
                    .title(R.string.system_remider_text)
                    .positive(R.string.madv_helper_setting)
                    .negative(R.string.madv_helper_cancel)
                    .positive(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mGoSettingPermission = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    });
            mPermissionDialog.show();
        }

    }
}
