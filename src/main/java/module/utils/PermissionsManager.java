/*
 * Checks runtime permissions and, when some are missing, asks the system and keeps one pending
 * callback until BaseActivity forwards the answer to notifyPermissionsChange. Only one request can
 * wait at a time: a second request before the answer replaces the first action, which is then
 * never called.
 */
package module.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks runtime permissions and keeps the action of the request that is waiting for the user.
 */
public class PermissionsManager {

    private static final PermissionsManager INSTANCE = new PermissionsManager();
    private static final int REQUEST_CODE = 1;

    private PermissionsResultAction mPendingAction;

    public static PermissionsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true only if every permission is granted; an empty array gives true.
     */
    public boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Granted permissions call onGranted at once; otherwise the system is asked and the action
     * waits for notifyPermissionsChange.
     */
    public void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions, PermissionsResultAction action) {
        if (hasAllPermissions(activity, permissions)) {
            action.onGranted();
        } else {
            mPendingAction = action;
            activity.requestPermissions(permissions, REQUEST_CODE);
        }
    }

    public void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        PermissionsResultAction action = mPendingAction;
        // Cleared before the callback runs, so the callback may start a new request and a repeated
        // result finds no action.
        mPendingAction = null;
        if (action == null) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            // The first denied permission stops the loop; only it is reported, and onGranted is
            // not called.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                action.onDenied(permissions[i]);
                return;
            }
        }
        action.onGranted();
    }
}
