/*
 * Shows a bottom dialog saying storage permission is denied, whose positive button opens this
 * app's page in the system settings, where the user can grant it.
 */
package module.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.madv360.madv.R;

import uikit.component.base.BottomTextDialog;

public class DialogUtil {

    /**
     * Tells that storage access is off and offers the app's settings page.
     */
    public static void showStoragePermissionDenyDialog(final Context context) {
        BottomTextDialog.obtain(context)
                .content(R.string.madv_helper_storage_message)
                .title(R.string.system_remider_text)
                .positive(R.string.madv_helper_setting)
                .negative(R.string.madv_helper_cancel)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The "package:" URI picks this app's own details screen. The context
                        // should be an Activity, since the intent carries no new-task flag.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                }).show();
    }
}
