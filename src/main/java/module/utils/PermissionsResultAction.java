/*
 * The two outcomes of a request through PermissionsManager: all granted, or the first denied
 * permission.
 */
package module.utils;

public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
