package bootstrap.appContainer;

public class AppConst {

    /**
     * Whether leaving the app from the main screen also disconnects the camera.
     */
    public static boolean sDisconnectCameraWhenExitingApp = false;

    /**
     * Free space, in bytes, that a download must leave on the phone.
     */
    public static long sMinLeftSpaceForDownload = 100L * 1024 * 1024;
}
