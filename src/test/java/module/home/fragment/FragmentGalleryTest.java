/*
 * Drives the gallery tab of MainActivity against the stub server, which serves two sample tiles: a
 * photo at index 0 and a video at index 1. Samples download on a tap, and a failed download can be
 * retried from the download list. Opening a file is gated on storage permission. A long press
 * starts multi-selection, which the back key leaves before it counts toward exiting.
 */
package module.home.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.madv360.madv.R;
import com.madv360.madv.media.MVMedia;
import com.madv360.madv.media.MVMediaManager;

import java.io.File;
import java.util.Arrays;

import module.download.activity.DownloadActivity;
import module.home.activity.MainActivity;
import module.imagepicker.utils.LocalVideoSelectedDataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.StubServer;
import testsupport.Ui;
import uikit.component.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class FragmentGalleryTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private GridView mGrid;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        PrivacyManager.getInstance().agreeAll();
        // The selection mode is held in a singleton, so it is reset in case an earlier test left
        // it on.
        LocalVideoSelectedDataCenter.sharedInstance().setIsSelectingMode(false);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mGrid = (GridView) mActivity.findViewById(R.id.gv_samples);
        // The sample list arrives from the stub server, so setUp waits until both tiles exist.
        StubServer.idleUntil(() -> mGrid.getChildCount() == 2);
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    /**
     * Finds the child view with the given id inside the i-th visible grid cell.
     */
    private View tile(int i, int id) {
        return mGrid.getChildAt(i).findViewById(id);
    }

    private void tap(int i) {
        tile(i, R.id.photo_wall_item_photo).performClick();
    }

    @Test
    public void tilesShowSamplesAndDownloadedOnePlays() throws Exception {
        // The only text in the grid is the video's duration, and only the video tile (index 1)
        // shows the video indicator.
        assertEquals(Arrays.asList("00:08"), Ui.texts(mGrid));
        assertFalse(tile(0, R.id.iv_video_indicator).isShown());
        assertTrue(tile(1, R.id.iv_video_indicator).isShown());
        // Waits for the video thumbnail, so the download below starts from a fully loaded tile.
        StubServer.idleUntil(() -> ((ImageView) tile(1, R.id.photo_wall_item_photo)).getDrawable() != null);

        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        shadowOf(mActivity.getApplication()).grantPermissions(read, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Object sample = mGrid.getAdapter().getItem(1);
        tap(1);
        Ui.clickInDialog(mActivity.getString(R.string.download));
        // no 4K decoder here: the one-time notice
        Ui.clickInDialog(mActivity.getString(R.string.system_confirm));
        // The download is finished once the media leaves the manager's downloading list; the
        // tile's spinner must then be gone.
        StubServer.idleUntil(() -> !MVMediaManager.sharedInstance().getDownloadingMedias().contains(sample));
        assertEquals(View.GONE, tile(1, R.id.pw_spinner).getVisibility());
        // With read permission denied, tapping the downloaded tile shows the storage help dialog
        // instead of playing.
        shadowOf(mActivity.getApplication()).denyPermissions(read);
        tap(1);
        assertTrue(Ui.texts(Ui.dialogRoot()).contains(mActivity.getString(R.string.madv_helper_storage_message)));
        shadowOf(mActivity.getApplication()).grantPermissions(read);
        tap(1);
        Intent it = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("module.home.activity.VideoPlayerActivity", it.getComponent().getClassName());
        assertEquals("sample_video.mp4", it.getStringExtra("VIDEO_TITLE"));
        // The played file must have the same length as the file the stub server served.
        assertEquals(new File("stubs/server/data/files/samples/sample_video.mp4").length(), new File(it.getStringExtra("VIDEO_URI")).length());
    }

    @Test
    public void failedDownloadRetriesFromTheListAndPlays() throws Exception {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MVMedia sample = (MVMedia) mGrid.getAdapter().getItem(0);
        // With the server stopped, the download fails and the tile shows its pause icon.
        StubServer.stop();
        tap(0);
        Ui.clickInDialog(mActivity.getString(R.string.download));
        StubServer.idleUntil(() -> tile(0, R.id.photo_wall_item_pause).isShown());
        StubServer.start();
        tap(0);
        // Tapping a failed tile starts the download list, and the test builds that activity from
        // the recorded intent.
        DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class, shadowOf(mActivity).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.lv_download);
        // The row index is taken from the media's position in the downloading list, which assumes
        // the list shows medias in that order.
        View row = rows.getChildAt(MVMediaManager.sharedInstance().getDownloadingMedias().indexOf(sample));
        // A failed row shows the file name and the retry hint. Tapping the row retries, and once
        // the download ends the row and the tile's pause and spinner views are gone.
        assertEquals(Arrays.asList(sample.getFileNameFromRemotePath(), list.getString(R.string.download_fail_pls_retry)), Ui.texts(row));
        row.performClick();
        StubServer.idleUntil(() -> !MVMediaManager.sharedInstance().getDownloadingMedias().contains(sample));
        assertFalse(Ui.texts(rows).contains(sample.getFileNameFromRemotePath()));
        assertFalse(tile(0, R.id.photo_wall_item_pause).isShown() || tile(0, R.id.pw_spinner).isShown());
        tap(0);
        Intent it = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("module.home.activity.ImagePlayerActivity", it.getComponent().getClassName());
        // The opened image must match the served sample's length.
        assertEquals(new File("stubs/server/data/files/samples/sample_photo.png").length(), new File(it.getStringExtra("IMAGE_URI")).length());
    }

    @Test
    public void longPressSelectsTapsToggleBackLeavesFirst() {
        // A long press enters selection and shows check boxes. Each tap on a tile toggles its mask
        // on and off.
        tile(0, R.id.photo_wall_item_photo).performLongClick();
        assertEquals(View.VISIBLE, tile(1, R.id.photo_wall_item_cb).getVisibility());
        tap(1);
        assertEquals(View.VISIBLE, tile(1, R.id.mask).getVisibility());
        tap(1);
        assertEquals(View.GONE, tile(1, R.id.mask).getVisibility());
        // The first back press leaves selection mode and shows no toast. Only the second reaches
        // the activity's press-again toast.
        mActivity.onBackPressed();
        assertEquals(View.INVISIBLE, tile(0, R.id.photo_wall_item_cb).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        mActivity.onBackPressed();
        assertEquals(mActivity.getString(R.string.back_press_again), ShadowToast.getTextOfLatestToast());
    }
}
