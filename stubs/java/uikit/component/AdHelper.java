// Stand-in for the ad service: there is no ad, so the launch always goes on to the main screen.
package uikit.component;

public class AdHelper {

    private static final AdHelper INSTANCE = new AdHelper();

    public static AdHelper obtain() {
        return INSTANCE;
    }

    public void refreshAd() {
    }

    public boolean willShowAd() {
        return false;
    }
}
