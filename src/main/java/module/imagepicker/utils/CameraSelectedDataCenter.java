package module.imagepicker.utils;

/**
 * The selecting mode of the camera's media list.
 */
public class CameraSelectedDataCenter {

    private static final CameraSelectedDataCenter INSTANCE = new CameraSelectedDataCenter();

    private boolean mIsSelectingMode;

    public static CameraSelectedDataCenter sharedInstance() {
        return INSTANCE;
    }

    public boolean getIsSelectingMode() {
        return mIsSelectingMode;
    }
}
