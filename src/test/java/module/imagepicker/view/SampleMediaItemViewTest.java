package module.imagepicker.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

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

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private BaseActivity mActivity;
    private LinearLayout mRoot;

    @Before
    public void setUp() {
        PrivacyManager.getInstance().agreeAll();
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

    /** A media of camera "c", 2048 bytes, that nothing serves (port 1). */
    private static MVMedia media(String name, int type, int status, long downloaded) {
        MVMedia m = new MVMedia();
        m.cameraUUID = "c";
        m.remotePath = "http://127.0.0.1:1/" + name;
        m.mediaType = type;
        m.downloadStatus = status;
        m.size = 2048;
        m.downloadedSize = downloaded;
        return m;
    }

    private static String wheel(View v) {
        View pw = v.findViewById(R.id.pw_spinner);
        return ReflectionHelpers.getField(pw, "mText") + "/" + ReflectionHelpers.getField(pw, "mProgress");
    }

    private static int icon(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean dialogSays(int resId) {
        return Ui.texts(Ui.dialogRoot()).contains(mActivity.getString(resId));
    }

    @Test
    public void statusPicksTheLookAndWheelShowsTruncatedPercent() {
        SampleMediaItemView v = tile(media("a.mp4", 1, 2, 512));
        assertEquals("25%/90", wheel(v));
        assertTrue(shown(v, R.id.mask) && !shown(v, R.id.photo_wall_item_pause));
        v.refreshDownloadProgress(2047, 2048);
        assertEquals("99%/359", wheel(v));
        v.refreshDownloadProgress(5, 0);
        assertEquals("0%/0", wheel(v));
        v.binddata(media("a.mp4", 1, 5, 1024));
        assertEquals("/180", wheel(v));
        assertEquals(R.drawable.img_download_error, icon(v, R.id.photo_wall_item_pause));
        v.binddata(media("a.mp4", 1, 3, 1024));
        assertEquals(R.drawable.across_broadcast_pause, icon(v, R.id.photo_wall_item_pause));
        v.binddata(media("a.jpg", 0, 0, 0));
        assertFalse(shown(v, R.id.pw_spinner) || shown(v, R.id.photo_wall_item_pause) || shown(v, R.id.mask));
    }

    @Test
    public void tapAsksConsentThenStorageThenNetworkThenConfirmsWithSize() throws Exception {
        SampleMediaItemView v = tile(media("a.mp4", 1, 0, 0));
        View photo = v.findViewById(R.id.photo_wall_item_photo);
        PrivacyManager.getInstance().disagreeAll();
        photo.performClick();
        assertTrue(dialogSays(R.string.user_agreement));
        PrivacyManager.getInstance().agreeAll();
        photo.performClick();
        Ui.clickInDialog(mActivity.getString(R.string.agree));
        assertEquals(STORAGE[0], shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        PermissionsManager.getInstance().notifyPermissionsChange(STORAGE, new int[]{-1, -1});
        Ui.clickInDialog(mActivity.getString(R.string.madv_helper_setting));
        assertEquals("package:" + mActivity.getPackageName(), shadowOf(mActivity).getNextStartedActivity().getDataString());

        shadowOf(mActivity.getApplication()).grantPermissions(STORAGE);
        ConnectivityManager cm = mActivity.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        photo.performClick();
        assertEquals(mActivity.getString(R.string.madv_network_error), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(mobile);
        photo.performClick();
        assertTrue(Ui.texts(Ui.dialogRoot()).contains(mActivity.getString(R.string.confirm_download_sample, "2.0 KB")));
        assertTrue(dialogSays(R.string.current_net_is_mobile_download_will_cost_mobile_data));
        Ui.clickInDialog(mActivity.getString(R.string.download));
        // no decoder takes 4K under Robolectric
        assertTrue(dialogSays(R.string.limited_to_1080));
        Ui.clickInDialog(mActivity.getString(R.string.system_confirm));
        StubServer.idleUntil(() -> shown(v, R.id.photo_wall_item_pause));
        assertEquals(R.drawable.img_download_error, icon(v, R.id.photo_wall_item_pause));
    }

    @Test
    public void tapWhileDownloadingOpensTheDownloadListWithItsProgress() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            MVMedia m = media("slow.mp4", 1, 0, 0);
            m.remotePath = "http://127.0.0.1:" + server.getLocalPort() + "/slow.mp4";
            SampleMediaItemView v = tile(m);
            MVMediaManager.sharedInstance().startDownloadSample(m);
            try (Socket s = server.accept()) {
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 2048\r\n\r\n".getBytes());
                out.write(new byte[512]);
                out.flush();
                StubServer.idleUntil(() -> wheel(v).equals("25%/90"));
                v.findViewById(R.id.photo_wall_item_photo).performClick();
                Intent it = shadowOf(mActivity).getNextStartedActivity();
                DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class, it).setup().get();
                assertTrue(Ui.texts(list.getWindow().getDecorView()).contains("512 B/2.0 KB"));
            }
            // cut short: an error
            StubServer.idleUntil(() -> m.getDownloadStatus() == 5);
        }
    }

    @Test
    public void downloadedTilePlaysWithItsExtrasOrAsksForReadPermission() throws Exception {
        File file = new File(mActivity.getFilesDir(), "v.mp4");
        Files.write(file.toPath(), new byte[1]);
        MVMedia m = media("v.mp4", 1, 4, 1);
        m.localPath = file.getPath();
        View photo = tile(m).findViewById(R.id.photo_wall_item_photo);
        photo.performClick();
        assertTrue(dialogSays(R.string.madv_helper_storage_message));
        shadowOf(mActivity.getApplication()).grantPermissions(STORAGE);
        photo.performClick();
        Intent it = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("module.home.activity.VideoPlayerActivity", it.getComponent().getClassName());
        assertEquals(file.getPath(), it.getStringExtra("VIDEO_URI"));
        assertEquals("v.mp4", it.getStringExtra("VIDEO_TITLE"));
        assertEquals(m.remotePath, ((MVMedia) it.getSerializableExtra("MV_MEDIA")).remotePath);
    }

    @Test
    public void longPressSelectsTapsToggleAndEventsRedraw() {
        SampleMediaItemView a = tile(media("a.jpg", 0, 0, 0));
        SampleMediaItemView b = tile(media("b.jpg", 0, 0, 0));
        a.findViewById(R.id.photo_wall_item_photo).performLongClick();
        assertEquals(R.drawable.img_check_3_sel, icon(a, R.id.photo_wall_item_cb));
        assertTrue(shown(b, R.id.photo_wall_item_cb) && !shown(b, R.id.mask));
        b.findViewById(R.id.photo_wall_item_photo).performClick();
        assertEquals(R.drawable.img_check_3_sel, icon(b, R.id.photo_wall_item_cb));
        a.findViewById(R.id.photo_wall_item_photo).performClick();
        assertEquals(R.drawable.img_check_3, icon(a, R.id.photo_wall_item_cb));
        assertFalse(LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(media("a.jpg", 0, 0, 0)));

        MVMedia busy = media("b.jpg", 0, 0, 0);
        busy.inProcessing = true;
        b.binddata(busy);
        post(20008, null);
        assertEquals(R.drawable.img_check_3_sel, icon(a, R.id.photo_wall_item_cb));
        post(20011, null);
        assertEquals(R.drawable.img_check_3, icon(a, R.id.photo_wall_item_cb));
        assertEquals(R.drawable.img_check_3_sel, icon(b, R.id.photo_wall_item_cb));

        post(20017, media("a.jpg", 0, 2, 1024));
        assertTrue(shown(a, R.id.pw_spinner) && !shown(b, R.id.pw_spinner));
        MVMedia done = media("b.jpg", 0, 4, 2048);
        done.localPath = "/x";
        b.binddata(done);
        post(10037, media("b.jpg", 0, 0, 0));
        assertNull(done.getLocalPath());
        assertEquals(0, done.getDownloadedSize());
    }

    private static void post(int what, Object obj) {
        Message msg = Message.obtain(null, what, obj);
        EventBus.getDefault().post(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
