/*
 * Tests app, firmware and remote-control update checks against the stub server's data. launch
 * clears the last check time, launches MainActivity, waits until the check writes that time back,
 * and returns the new dialog if one shows. download waits for the started UpdateService intent,
 * runs that service by hand and waits for the file to appear in the download folder. Tests chain
 * launches, so an earlier choice such as Later changes what a later launch shows.
 */
package module.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.madv360.madv.R;

import bootstrap.appContainer.AppStorageManager;

import foundation.helper.SystemInfo;
import foundation.network.wrapper.HttpApi;
import foundation.network.wrapper.HttpApiResponse;

import java.io.File;

import module.home.activity.MainActivity;
import module.home.activity.NotificationSecondActivity;
import module.home.update.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.StubServer;
import testsupport.Ui;
import uikit.component.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * On each HttpApi response it calls endCheckInMoreHelpPage on mChecker, so the field must be
     * set before a response arrives.
     */
    public static class HelpPage extends Activity implements HttpApiResponse {
        UpdateChecker mChecker;

        public void OnHttpResponse(HttpApi api) {
            mChecker.endCheckInMoreHelpPage();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Reuses a server already listening on the port.
        StubServer.start();
        PrivacyManager.getInstance().agreeAll();
        shadowOf(mApp).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** A plain launch; returns the dialog its version check showed, or null. */
    private Dialog launch() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        SharedPreferences prefs = mApp.getSharedPreferences("user_data", 0);
        // commit writes synchronously, so the wait below sees only the value this launch stores.
        prefs.edit().remove("last_check_version_time").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        StubServer.idleUntil(() -> prefs.contains("last_check_version_time"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Comparing with the earlier dialog keeps an old dialog from being returned as this
        // launch's result.
        return dialog != before && dialog.isShowing() ? dialog : null;
    }

    private void download(int type, String file) throws Exception {
        // Waits until the update code has started a service, then takes its intent and checks
        // download_type.
        StubServer.idleUntil(() -> shadowOf(mApp).peekNextStartedService() != null);
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(type, service.getIntExtra("download_type", -1));
        // Flags 0 and start id 1 deliver the intent as a first start.
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        StubServer.idleUntil(() -> new File(AppStorageManager.getDownloadDir() + "/MadV/download/" + file).exists());
    }

    @Test
    public void newerAppHasNotesAndUpdatesAfterTheMobileDataPromptOrSnoozes() throws Exception {
        launch();
        // The notes text ends in a clickable Details span; clicking it opens the notes page.
        TextView content = (TextView) Ui.find(Ui.dialogRoot(), "Faster downloads from the camera.\nFixes for the gallery.\n(Details)");
        ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
        Intent notes = shadowOf(mApp).getNextStartedActivity();
        NotificationSecondActivity page = Robolectric.buildActivity(NotificationSecondActivity.class, notes).setup().get();
        assertEquals(StubServer.baseUrl() + "pages/notes_app_en.html", shadowOf((WebView) page.findViewById(R.id.notification_web_view)).getLastLoadedUrl());

        Ui.clickInDialog("Update");
        assertTrue(Ui.texts(Ui.dialogRoot()).contains(mApp.getString(R.string.current_net_is_not_wifi)));
        // Update on a non-Wi-Fi network first asks to continue; OK starts the type 0 download.
        Ui.clickInDialog("OK");
        download(0, "app-1.1.0.apk");
        StubServer.idleUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        // After the apk is saved, an install screen is started with the file's path as data.
        assertTrue(shadowOf(mApp).getNextStartedActivity().getData().getPath().endsWith("/MadV/download/app-1.1.0.apk"));

        launch();
        Ui.clickInDialog("Later");
        // Later snoozes the offer, so the next launch shows no dialog.
        assertNull(launch());
    }

    @Test
    public void firmwareHasNoCancelOnceDownloadedRemoterUpdatesAtOnce() throws Exception {
        // Making the installed app version 1.1.0 leaves only the firmware offer.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = "1.1.0";
        SystemInfo.setCameraVersionName(mApp, "1.3.85.70.5.11443");
        launch();
        // The firmware offer has no Later button.
        assertFalse(Ui.texts(Ui.dialogRoot()).contains("Later"));
        Ui.clickInDialog("Download");
        Ui.clickInDialog("OK");
        download(1, "bin/firmware-1.3.90.bin");
        // After the download the stored local firmware version name becomes the newer one.
        StubServer.idleUntil(() -> "1.3.90.70.5.12000".equals(SystemInfo.getLocalVersionName(mApp)));

        SystemInfo.setRemoterVersionName(mApp, "2.0.0");
        // An older remote-control version triggers a type 2 download without any dialog.
        assertNull(launch());
        download(2, "bin/remoter-2.1.0.bin");
        StubServer.idleUntil(() -> "remoter-2.1.0.bin".equals(SystemInfo.getLocalRWFileName(mApp)));

        HelpPage help = Robolectric.setupActivity(HelpPage.class);
        // A check started from the help page reports by toast instead of a dialog, for firmware
        // and then for the app.
        help.mChecker = UpdateChecker.obtain(help).startCheckFirm();
        toast(R.string.latest_firmware_already_download_connect_to_update);
        help.mChecker.startCheckSoft();
        toast(R.string.already_latest_version);
    }

    private void toast(int text) throws Exception {
        // Waits until the latest toast matches the string.
        StubServer.idleUntil(() -> mApp.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }
}
