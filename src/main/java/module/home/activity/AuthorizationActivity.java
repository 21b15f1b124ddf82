/*
 * Settings screen that shows whether three permission groups are granted (storage, location and
 * audio recording), each as a selectable switch image. onResume reads all three groups again from
 * PermissionsManager and sets each switch's selected state, so changes made elsewhere show up
 * whenever the screen comes back. Tapping a switch checks its group again at that moment. If
 * granted, a dialog offers only a trip to this app's system settings page. If not granted, a
 * consent dialog leads to a runtime request whose result sets the switch and, on denial, opens a
 * help dialog that also points to settings.
 */
package module.home.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.madv360.madv.R;

import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.BaseActivity;
import uikit.component.base.BaseBottomDialog;
import uikit.component.base.BottomTextDialog;

/**
 * 授权管理
 */
public class AuthorizationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Top bar views: back finishes the screen, and the right button is hidden in onCreate.
     */
    private ImageView mBack;
    private TextView mTitle;
    private TextView mRightBtn;
    /**
     * Switch images. Selected means the last check found every permission of that group held.
     */
    private ImageView authSDSwitcher;
    private ImageView authLBSSwitcher;
    private ImageView authRecordSwitcher;
    /**
     * Last help dialog shown, kept so showHelpDialog does not open a second one while it is still
     * visible.
     */
    private BaseBottomDialog mPermissionDialog;
    /**
     * Set by every dialog button that opens system settings, and cleared in onResume.
     */
    private boolean mGoSettingPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.authorization_setting);
        mBack = findViewById(R.id.user_top_view_back);
        mTitle = findViewById(R.id.user_top_view_title);
        mRightBtn = findViewById(R.id.user_top_view_right);
        // Title text comes from a string resource; the right-hand button is hidden but still given
        // this activity as click listener.
        mTitle.setText(getString(R.string.authorization_setting));
        mRightBtn.setVisibility(View.GONE);
        mBack.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);

        // No switch state is set here; onResume always follows onCreate in the lifecycle and fills
        // it in.
        authSDSwitcher = findViewById(R.id.auth_sd_switcher);
        authLBSSwitcher = findViewById(R.id.auth_lbs_switcher);
        authRecordSwitcher = findViewById(R.id.auth_record_switcher);

        authSDSwitcher.setOnClickListener(this);
        authLBSSwitcher.setOnClickListener(this);
        authRecordSwitcher.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is only reset here. The refresh below runs on every resume, so a return from
        // settings needs no extra handling.
        if (mGoSettingPermission){
            mGoSettingPermission = false;
        }
        // Each group goes to hasAllPermissions as one array: storage passes read and write,
        // location passes fine and coarse, and recording passes only RECORD_AUDIO.
        boolean hasSDPermission = PermissionsManager.getInstance().hasAllPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        boolean hasLBSPermission = PermissionsManager.getInstance().hasAllPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION});
        boolean hasRecordPermission = PermissionsManager.getInstance().hasAllPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO});

        // The selected state mirrors the fresh check, so a permission withdrawn in system settings
        // shows as off after the user returns.
        authSDSwitcher.setSelected(hasSDPermission);
        authLBSSwitcher.setSelected(hasLBSPermission);
        authRecordSwitcher.setSelected(hasRecordPermission);
    }

    @Override
    public void onClick(int id) {
        switch (id) {
            case R.id.user_top_view_back:
                finish();
                break;
            case R.id.auth_sd_switcher:
                // Storage counts as held only if the check over both read and write passes.
                boolean hasSDPermission = PermissionsManager.getInstance().hasAllPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                // Already granted: the dialog's positive button leads only to this app's system
                // settings page, where the user can change the grant; nothing is requested here.
                if(hasSDPermission){
                    BottomTextDialog.obtain(AuthorizationActivity.this)
                            .content(R.string.authorization_cancel)
                            .title(R.string.system_remider_text)
                            .positive(R.string.madv_helper_setting)
                            .negative(R.string.madv_helper_cancel).cancelAble(false)
                            .positive(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Set before leaving, so onResume sees that the user went to
                                    // settings; the switch itself is refreshed there on return.
                                    mGoSettingPermission = true;
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            }).show();
                }else{
                    // Not granted: a consent dialog explains the use first, and only its positive
                    // button starts the system permission request.
                    BottomTextDialog.obtain(AuthorizationActivity.this)
                            .content(R.string.permission_content_storage)
                            .title(R.string.system_remider_text)
                            .positive(R.string.agree)
                            .negative(R.string.disagree).cancelAble(false)
                            .positive(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The result arrives through the PermissionsResultAction:
                                    // onGranted marks the switch on, while onDenied marks it off
                                    // and opens the storage help dialog.
                                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(AuthorizationActivity.this,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                                                @Override
                                                public void onGranted() {
                                                    authSDSwitcher.setSelected(true);
                                                }
                                                @Override
                                                public void onDenied(String permission) {
                                                    authSDSwitcher.setSelected(false);
                                                    // If a help dialog is already showing,
                                                    // showHelpDialog returns without opening another
                                                    // one.
                                                    showHelpDialog(R.string.madv_helper_storage_message);
                                                }
                                            });
                                }
                            }).show();
                }
                break;
            // Same flow as storage, for the fine and coarse location pair, with the location
            // consent and help texts.
            case R.id.auth_lbs_switcher:
                boolean hasLBSPermission = PermissionsManager.getInstance().hasAllPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION});
                if(hasLBSPermission){
                    BottomTextDialog.obtain(AuthorizationActivity.this)
                            .content(R.string.authorization_cancel)
                            .title(R.string.system_remider_text)
                            .positive(R.string.madv_helper_setting)
                            .negative(R.string.madv_helper_cancel).cancelAble(false)
                            .positive(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Set before opening settings, as in the storage case.
                                    mGoSettingPermission = true;
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            }).show();
                }else{
                    // Location not granted: a consent dialog shows first, and only its positive
                    // button requests both location permissions.
                    BottomTextDialog.obtain(AuthorizationActivity.this)
                            .content(R.string.permission_content_location)
                            .title(R.string.system_remider_text)
                            .positive(R.string.agree)
                            .negative(R.string.disagree).cancelAble(false)
                            .positive(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(AuthorizationActivity.this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, new PermissionsResultAction() {
                                                @Override
                                                public void onGranted() {
                                                    // The location switch is set straight from the
                                                    // request result, without waiting for the next
                                                    // onResume.
                                                    authLBSSwitcher.setSelected(true);
                                                }

                                                @Override
                                                public void onDenied(String permission) {
                                                    authLBSSwitcher.setSelected(false);
                                                    // On denial, the help dialog uses the location
                                                    // message.
                                                    showHelpDialog(R.string.madv_helper_location_message);
                                                }
                                            });
                                }
                            }).show();
                }

                break;
            // Same flow again for the single RECORD_AUDIO permission, with the recording texts.
            case R.id.auth_record_switcher:
                boolean hasRecordPermission = PermissionsManager.getInstance().hasAllPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO});
                if(hasRecordPermission){
                    BottomTextDialog.obtain(AuthorizationActivity.this)
                            .content(R.string.authorization_cancel)
                            .title(R.string.system_remider_text)
                            .positive(R.string.madv_helper_setting)
                            .negative(R.string.madv_helper_cancel).cancelAble(false)
                            .positive(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Set before opening settings, as in the other two cases.
                                    mGoSettingPermission = true;
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            }).show();
                }else{
                    // Recording not granted: a consent dialog shows first, and only its positive
                    // button requests RECORD_AUDIO.
                    BottomTextDialog.obtain(AuthorizationActivity.this)
                            .content(R.string.permission_content_record)
                            .title(R.string.system_remider_text)
                            .positive(R.string.agree)
                            .negative(R.string.disagree).cancelAble(false)
                            .positive(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(AuthorizationActivity.this,
                                            new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionsResultAction() {
                                                @Override
                                                public void onGranted() {
                                                    authRecordSwitcher.setSelected(true);
                                                }

                                                @Override
                                                public void onDenied(String permission) {
                                                    authRecordSwitcher.setSelected(false);
                                                    // On denial, the help dialog uses the audio message.
                                                    showHelpDialog(R.string.madv_helper_audio_message);
                                                }
                                            });
                                }
                            }).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a settings prompt whose content is the given string resource id, and stores it in
     * mPermissionDialog. The visibility check stops a second dialog from opening while one is up.
     * Unlike the dialogs opened by a tap, this one does not call cancelAble(false).
     */
    private void showHelpDialog(int text) {
        if (!BaseBottomDialog.isDialogShowing(mPermissionDialog)) {
            mPermissionDialog = BottomTextDialog.obtain(AuthorizationActivity.this)
                    .content(text)
                    .title(R.string.system_remider_text)
                    .positive(R.string.madv_helper_setting)
                    .negative(R.string.madv_helper_cancel)
                    .positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Marks the trip to settings, then opens this app's details page
                            // through a package: URI built from getPackageName().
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
