package module.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;
import bootstrap.appContainer.UserAppConst;

import com.madv360.madv.R;

import foundation.helper.SystemInfo;
import foundation.network.wrapper.HttpApi;
import foundation.network.wrapper.HttpApiResponse;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import testsupport.StubServer;
import testsupport.Ui;
import uikit.component.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    public static class HelpPage extends Activity implements HttpApiResponse {
        UpdateChecker mChecker;

        public void OnHttpResponse(HttpApi api) {
            mChecker.endCheckInMoreHelpPage();
        }
    }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        PrivacyManager.getInstance().agreeAll();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        network(ConnectivityManager.TYPE_WIFI);
    }

    private void network(int type) {
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void appVersion(String name) {
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = name;
    }

    /** A plain launch of the main screen, until its version check is answered. */
    private Dialog launch() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        mApp.getSharedPreferences(UserAppConst.USER_DATA, Context.MODE_PRIVATE).edit().clear().commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        StubServer.idleUntil(() -> mApp.getSharedPreferences(UserAppConst.USER_DATA, Context.MODE_PRIVATE)
                .contains("last_check_version_time"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != before && dialog.isShowing() ? dialog : null;
    }

    private Intent startedService() throws Exception {
        StubServer.idleUntil(() -> shadowOf(mApp).peekNextStartedService() != null);
        return shadowOf(mApp).getNextStartedService();
    }

    private void download(Intent service, String file) throws Exception {
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        StubServer.idleUntil(() -> new File(AppStorageManager.getDownloadDir() + "/MadV/download/" + file).exists());
    }

    @Test
    public void newerAppShowsNotesAndUpdateDownloadsIt() throws Exception {
        Dialog dialog = launch();
        assertTrue(Ui.texts(Ui.dialogRoot()).containsAll(java.util.List.of("App update", "Later", "Update")));
        TextView content = (TextView) Ui.find(Ui.dialogRoot(), "Faster downloads from the camera.\nFixes for the gallery.\n(Details)");
        ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
        Intent notes = shadowOf(mApp).getNextStartedActivity();
        assertEquals(2, notes.getIntExtra("NOTIFICATION_TYPE", 0));
        NotificationSecondActivity page = Robolectric.buildActivity(NotificationSecondActivity.class, notes).setup().get();
        assertEquals("App release notes", ((TextView) page.findViewById(R.id.user_top_view_title)).getText().toString());
        WebView web = page.findViewById(R.id.notification_web_view);
        assertEquals(StubServer.baseUrl() + "pages/notes_app_en.html", shadowOf(web).getLastLoadedUrl());

        Ui.find(dialog.getWindow().getDecorView(), "Update").performClick();
        Intent service = startedService();
        assertEquals(0, service.getIntExtra("download_type", -1));
        download(service, "app-1.1.0.apk");
        StubServer.idleUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getData().getPath().endsWith("/MadV/download/app-1.1.0.apk"));
        assertEquals(StubServer.get("files/update/app-1.1.0.apk"), Files.readString(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void mobileDataAsksFirstAndLaterSnoozesForTheDay() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        launch();
        Ui.clickInDialog("Update");
        assertTrue(Ui.texts(Ui.dialogRoot()).contains(mApp.getString(R.string.current_net_is_not_wifi)));
        assertNull(shadowOf(mApp).peekNextStartedService());
        Ui.clickInDialog("OK");
        assertEquals(0, startedService().getIntExtra("download_type", -1));
        launch();
        Ui.clickInDialog("Later");
        assertNull(launch());
    }

    @Test
    public void firmwareWithoutCancelThenDownloadedSoRemoterUpdatesAtOnce() throws Exception {
        appVersion("9.0.0");
        SystemInfo.setCameraVersionName(mApp, "1.3.85.70.5.11443");
        launch();
        assertTrue(Ui.texts(Ui.dialogRoot()).contains("Firmware update"));
        assertFalse(Ui.texts(Ui.dialogRoot()).contains("Later"));
        Ui.clickInDialog("Download");
        Intent service = startedService();
        assertEquals(1, service.getIntExtra("download_type", -1));
        download(service, "bin/firmware-1.3.90.bin");
        StubServer.idleUntil(() -> "1.3.90.70.5.12000".equals(SystemInfo.getLocalVersionName(mApp)));

        SystemInfo.setRemoterVersionName(mApp, "2.0.0");
        assertNull(launch());
        assertEquals(2, startedService().getIntExtra("download_type", -1));

        HelpPage help = Robolectric.setupActivity(HelpPage.class);
        help.mChecker = UpdateChecker.obtain(help).startCheckFirm();
        StubServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mApp.getString(R.string.latest_firmware_already_download_connect_to_update), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpPageShowsTheUpdateOrSaysLatest() throws Exception {
        HelpPage help = Robolectric.setupActivity(HelpPage.class);
        help.mChecker = UpdateChecker.obtain(help).startCheckSoft();
        StubServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(Ui.texts(Ui.dialogRoot()).contains("App update"));
        appVersion("1.1.0");
        help.mChecker.startCheckSoft();
        StubServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mApp.getString(R.string.already_latest_version), ShadowToast.getTextOfLatestToast());
    }
}
