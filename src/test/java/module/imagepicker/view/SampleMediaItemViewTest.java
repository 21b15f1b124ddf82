/*
 * Tests the tile that shows a downloadable sample media item. Each test inflates item_sample_media
 * into a plain BaseActivity, binds an MVMedia from media(), and reads back the progress wheel's
 * private mText and mProgress fields, icon resource ids and view visibility. Taps go through
 * privacy consent, storage permission, network check and a confirm dialog; Messages posted on the
 * default EventBus redraw or reset bound tiles. setUp turns selection mode off, and the event test
 * turns it on.
 */
package module.imagepicker.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.madv360.madv.R;
import com.madv360.madv.media.MVMedia;
import com.madv360.madv.media.MVMediaManager;

import de.greenrobot.event.EventBus;

import java.net.ServerSocket;
import java.net.Socket;

import module.download.activity.DownloadActivity;
import module.imagepicker.utils.LocalVideoSelectedDataCenter;
import module.utils.PermissionsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testsupport.StubServer;
import testsupport.Ui;
import uikit.component.BaseActivity;
import uikit.component.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class SampleMediaItemViewTest {

    private BaseActivity mActivity;
    private LinearLayout mRoot;

    @Before
    public void setUp() {
        PrivacyManager.getInstance().agreeAll();
        // Selection mode is shared static state, so each test starts with it off.
        LocalVideoSelectedDataCenter.sharedInstance().setIsSelectingMode(false);
        mActivity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        mRoot = new LinearLayout(mActivity);
        mActivity.setContentView(mRoot);
    }

    private SampleMediaItemView tile(MVMedia media) {
        SampleMediaItemView v = (SampleMediaItemView) LayoutInflater.from(mActivity).inflate(R.layout.item_sample_media, mRoot, false);
        v.binddata(media);
        mRoot.addView(v);
        return v;
    }

    /** 2048 bytes that nothing serves. */
    private static MVMedia media(String name, int status, long downloaded) {
        // status and downloaded fill downloadStatus and downloadedSize; size is fixed at 2048, so
        // percentages in the tests are downloaded over 2048.
        MVMedia m = new MVMedia();
        m.remotePath = "http://127.0.0.1:1/" + name;
        m.mediaType = 1;
        m.downloadStatus = status;
        m.size = 2048;
        m.downloadedSize = downloaded;
        return m;
    }

    private static String wheel(View v) {
        View pw = v.findViewById(R.id.pw_spinner);
        // Formats the wheel as text/progress, e.g. "25%/90".
        return ReflectionHelpers.getField(pw, "mText") + "/" + ReflectionHelpers.getField(pw, "mProgress");
    }

    private static int icon(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean dialogSays(int resId, Object... args) {
        return Ui.texts(Ui.dialogRoot()).contains(mActivity.getString(resId, args));
    }

    @Test
    public void statusPicksLookWheelShowsTruncatedPercent() {
        SampleMediaItemView v = tile(media("a", 2, 512));
        // 512 of 2048 is 25%, and the wheel angle is 25% of 360, i.e. 90.
        assertEquals("25%/90", wheel(v));
        v.refreshDownloadProgress(2047, 2048);
        // 2047/2048 is 99.95%, truncated to 99%, and 359.8 degrees truncated to 359.
        assertEquals("99%/359", wheel(v));
        // A total of 0 gives 0%/0 instead of a division by zero.
        v.refreshDownloadProgress(5, 0);
        assertEquals("0%/0", wheel(v));
        v.binddata(media("a", 5, 1024));
        // Status 5 shows no percent text but keeps the angle for 1024 of 2048 (180) and an error
        // icon.
        assertEquals("/180", wheel(v));
        assertEquals(R.drawable.img_download_error, icon(v, R.id.photo_wall_item_pause));
    }

    @Test
    public void tapAsksConsentStorageNetworkThenConfirms() {
        View photo = tile(media("a", 0, 0)).findViewById(R.id.photo_wall_item_photo);
        // Without consent a tap shows the user agreement dialog.
        PrivacyManager.getInstance().disagreeAll();
        photo.performClick();
        assertTrue(dialogSays(R.string.user_agreement));
        PrivacyManager.getInstance().agreeAll();
        photo.performClick();
        Ui.clickInDialog(mActivity.getString(R.string.agree));
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Two -1 values are PERMISSION_DENIED, which brings up the storage explanation dialog.
        PermissionsManager.getInstance().notifyPermissionsChange(storage, new int[]{-1, -1});
        assertTrue(dialogSays(R.string.madv_helper_storage_message));

        shadowOf(mActivity.getApplication()).grantPermissions(storage);
        ConnectivityManager cm = mActivity.getSystemService(ConnectivityManager.class);
        // The shadow's default active network, kept to restore after the no-network case.
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // With no active network the tap only toasts a network error.
        shadowOf(cm).setActiveNetworkInfo(null);
        photo.performClick();
        assertEquals(mActivity.getString(R.string.madv_network_error), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(mobile);
        photo.performClick();
        // The confirm dialog formats 2048 bytes as 2.0 KB and adds a mobile-data warning for this
        // network.
        assertTrue(dialogSays(R.string.confirm_download_sample, "2.0 KB"));
        assertTrue(dialogSays(R.string.current_net_is_mobile_download_will_cost_mobile_data));
    }

    @Test
    public void tapWhileDownloadingOpensDownloadList() throws Exception {
        // Port 0 picks a free local port; the test answers one download by hand through it.
        try (ServerSocket server = new ServerSocket(0)) {
            MVMedia m = media("a", 0, 0);
            m.remotePath = "http://127.0.0.1:" + server.getLocalPort() + "/slow.mp4";
            SampleMediaItemView v = tile(m);
            MVMediaManager.sharedInstance().startDownloadSample(m);
            try (Socket s = server.accept()) {
                // Announces 2048 bytes but sends only 512 zero bytes, so the tile stops at 25%.
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 2048\r\n\r\n" + new String(new byte[512])).getBytes());
                StubServer.idleUntil(() -> wheel(v).equals("25%/90"));
                v.findViewById(R.id.photo_wall_item_photo).performClick();
                // A tap during download starts DownloadActivity, which lists 512 B of 2.0 KB.
                DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class, shadowOf(mActivity).getNextStartedActivity()).setup().get();
                assertTrue(Ui.texts(list.getWindow().getDecorView()).contains("512 B/2.0 KB"));
            }
            // cut short: an error
            StubServer.idleUntil(() -> shown(v, R.id.photo_wall_item_pause));
            // Closing the socket ends the body early, and the tile shows the error icon.
            assertEquals(R.drawable.img_download_error, icon(v, R.id.photo_wall_item_pause));
        }
    }

    /**
     * In selection mode the check events skip media marked inProcessing, while redraw events still
     * reach every tile.
     */
    @Test
    public void eventsRedrawButChecksSkipBusyMedia() {
        LocalVideoSelectedDataCenter.sharedInstance().setIsSelectingMode(true);
        SampleMediaItemView a = tile(media("a", 0, 0));
        MVMedia busy = media("b", 0, 0);
        busy.inProcessing = true;
        SampleMediaItemView b = tile(busy);
        // 20008 checks a but leaves the busy b unchecked; 20011 then unchecks a.
        post(20008, null);
        assertEquals(R.drawable.img_check_3_sel, icon(a, R.id.photo_wall_item_cb));
        assertEquals(R.drawable.img_check_3, icon(b, R.id.photo_wall_item_cb));
        post(20011, null);
        assertEquals(R.drawable.img_check_3, icon(a, R.id.photo_wall_item_cb));
        // A progress event for a's remote path shows the spinner on a only.
        post(20017, media("a", 2, 1024));
        assertTrue(shown(a, R.id.pw_spinner) && !shown(b, R.id.pw_spinner));
        MVMedia done = media("b", 4, 2048);
        done.localPath = "/x";
        // done has a local path and full size before the event.
        b.binddata(done);
        post(10037, media("b", 0, 0));
        // 10037 for b's remote path clears the bound media's local path and downloaded size.
        assertTrue(done.getLocalPath() == null && done.getDownloadedSize() == 0);
    }

    private static void post(int what, Object obj) {
        // Idling after posting lets main-thread subscribers run before the asserts.
        EventBus.getDefault().post(Message.obtain(null, what, obj));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
