/*
 * Keeps the app's flags, dates and version strings in one private SharedPreferences file, behind a
 * getter and setter pair for each key. Methods without a Context reach it through App.getContext,
 * so they need App.onCreate to have run. Writes use apply, which updates the in-memory values at
 * once and writes the file later, so a read straight after a set sees the new value.
 */
package foundation.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import bootstrap.appContainer.App;

import java.util.Date;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class SystemInfo {

    private static final String PREFS = "system_info";

    /**
     * Every key lives in the one file "system_info", opened private to this app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        return prefs(App.getContext());
    }

    /**
     * A missing key reads as the empty string, not null, so callers must test for emptiness.
     */
    private static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    private static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static Date getDate(Context context, String key) {
        // Dates are stored as epoch milliseconds, with -1 as the default for a missing key; any
        // negative stored time also reads as null.
        long time = prefs(context).getLong(key, -1);
        return time < 0 ? null : new Date(time);
    }

    private static void setDate(Context context, String key, Date date) {
        // Null removes the key, so getDate reports null again.
        if (date == null) {
            prefs(context).edit().remove(key).apply();
        } else {
            prefs(context).edit().putLong(key, date.getTime()).apply();
        }
    }

    public static boolean getUserAgreementStatus() {
        // False until set, so a fresh install has not agreed.
        return prefs().getBoolean("user_agreement_status", false);
    }

    public static void setUserAgreementStatus(boolean status) {
        prefs().edit().putBoolean("user_agreement_status", status).apply();
    }

    public static boolean getPrivacyPolicyStatus() {
        return prefs().getBoolean("privacy_policy_status", false);
    }

    public static void setPrivacyPolicyStatus(boolean status) {
        prefs().edit().putBoolean("privacy_policy_status", status).apply();
    }

    public static boolean getPrivacyTips() {
        return prefs().getBoolean("privacy_tips", false);
    }

    public static void setPrivacyTips(boolean tips) {
        prefs().edit().putBoolean("privacy_tips", tips).apply();
    }

    public static void setShowPrivacyStuffDialogForFirstRunOrUpdate(boolean shown) {
        prefs().edit().putBoolean("show_privacy_stuff_dialog", shown).apply();
    }

    /**
     * Null until first set, and again after it is set to null.
     */
    public static Date getLatestCancelDownloadTime(Context context) {
        return getDate(context, "latest_cancel_download_time");
    }

    public static void setLatestCancelDownloadTime(Context context, Date time) {
        setDate(context, "latest_cancel_download_time", time);
    }

    public static Date getLatestLauncherShowTime(Context context) {
        return getDate(context, "latest_launcher_show_time");
    }

    public static void setLatestLauncherShowTime(Context context, Date time) {
        setDate(context, "latest_launcher_show_time", time);
    }

    /**
     * The empty string until a version name is first stored.
     */
    public static String getPreAppVersionName(Context context) {
        return getString(context, "pre_app_version_name");
    }

    public static void setPreAppVersionName(Context context, String versionName) {
        setString(context, "pre_app_version_name", versionName);
    }

    /**
     * Reads the same file as the Context-free methods; only the Context it comes through differs.
     */
    public static boolean getDownloadLowResolutionShown(Context context) {
        return prefs(context).getBoolean("download_low_resolution_shown", false);
    }

    public static void setDownloadLowResolutionShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean("download_low_resolution_shown", shown).apply();
    }

    public static void setAppLatestVersionOnServer(Context context, String versionName) {
        setString(context, "app_latest_version_on_server", versionName);
    }

    public static void setFirmLatestVersionOnServer(Context context, String versionName) {
        setString(context, "firm_latest_version_on_server", versionName);
    }

    public static String getLocalVersionName(Context context) {
        return getString(context, "local_fw_version_name");
    }

    public static void setLocalVersionName(Context context, String versionName) {
        setString(context, "local_fw_version_name", versionName);
    }

    public static String getLocalFWFileName(Context context) {
        return getString(context, "local_fw_file_name");
    }

    public static void setLocalFWFileName(Context context, String fileName) {
        setString(context, "local_fw_file_name", fileName);
    }

    public static String getLocalRWVersionName(Context context) {
        return getString(context, "local_rw_version_name");
    }

    public static void setLocalRWVersionName(Context context, String versionName) {
        setString(context, "local_rw_version_name", versionName);
    }

    public static String getLocalRWFileName(Context context) {
        return getString(context, "local_rw_file_name");
    }

    public static void setLocalRWFileName(Context context, String fileName) {
        setString(context, "local_rw_file_name", fileName);
    }

    public static String getCameraVersionName(Context context) {
        return getString(context, "camera_version_name");
    }

    public static void setCameraVersionName(Context context, String versionName) {
        setString(context, "camera_version_name", versionName);
    }

    public static String getCameraSerialID(Context context) {
        return getString(context, "camera_serial_id");
    }

    public static void setCameraSerialID(Context context, String serialId) {
        setString(context, "camera_serial_id", serialId);
    }

    public static String getRemoterVersionName(Context context) {
        return getString(context, "remoter_version_name");
    }

    public static void setRemoterVersionName(Context context, String versionName) {
        setString(context, "remoter_version_name", versionName);
    }

    public static boolean willShowPromptForConnectInstruction() {
        // Unlike the other flags this one defaults to true, so the prompt shows until it is turned
        // off.
        return prefs().getBoolean("show_prompt_for_connect_instruction", true);
    }

    public static void setWillShowPromptForConnectInstruction(boolean show) {
        prefs().edit().putBoolean("show_prompt_for_connect_instruction", show).apply();
    }

    public static boolean getGLAutoFixStarted() {
        return prefs().getBoolean("gl_auto_fix_started", false);
    }

    public static String getAppVersionName(Context context) {
        try {
            // The version name of this app's installed package; the empty string when the lookup
            // fails, like getString's default.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getPhoneSerialID() {
        // The system's ANDROID_ID string for this device; Api sends it to the server as the
        // phone's serial.
        return Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
