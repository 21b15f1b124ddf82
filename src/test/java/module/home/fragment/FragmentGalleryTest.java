package module.home.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.madv360.madv.R;
import com.madv360.madv.media.MVMediaManager;

import java.io.File;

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
        LocalVideoSelectedDataCenter.sharedInstance().setIsSelectingMode(false);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mGrid = (GridView) mActivity.findViewById(R.id.gv_samples);
        StubServer.idleUntil(() -> mGrid.getChildCount() == 2);
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    private View tile(int i, int id) {
        return mGrid.getChildAt(i).findViewById(id);
    }

    @Test
    public void tilesShowThumbnailAndDurationAndMarkForVideos() throws Exception {
        StubServer.idleUntil(() -> ((ImageView) tile(1, R.id.photo_wall_item_photo)).getDrawable() != null);
        assertEquals(View.GONE, tile(0, R.id.duration).getVisibility());
        assertEquals(View.GONE, tile(0, R.id.iv_video_indicator).getVisibility());
        assertEquals("00:08", Ui.texts(tile(1, R.id.duration)).get(0));
        assertEquals(View.VISIBLE, tile(1, R.id.iv_video_indicator).getVisibility());
    }

    @Test
    public void confirmedDownloadMakesTheTilePlayable() throws Exception {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Object sample = mGrid.getAdapter().getItem(0);
        tile(0, R.id.photo_wall_item_photo).performClick();
        Ui.clickInDialog(mActivity.getString(R.string.download));
        StubServer.idleUntil(() -> !MVMediaManager.sharedInstance().getDownloadingMedias().contains(sample));
        assertEquals(View.GONE, tile(0, R.id.pw_spinner).getVisibility());
        tile(0, R.id.photo_wall_item_photo).performClick();
        Intent it = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("module.home.activity.ImagePlayerActivity", it.getComponent().getClassName());
        assertEquals("sample_photo.png", it.getStringExtra("IMAGE_TITLE"));
        assertEquals(new File("stubs/server/data/files/samples/sample_photo.png").length(), new File(it.getStringExtra("IMAGE_URI")).length());
    }

    @Test
    public void backLeavesSelectingModeBeforeAnythingElse() {
        tile(0, R.id.photo_wall_item_photo).performLongClick();
        assertEquals(View.VISIBLE, tile(1, R.id.photo_wall_item_cb).getVisibility());
        mActivity.onBackPressed();
        assertFalse(LocalVideoSelectedDataCenter.sharedInstance().getIsSelectingMode());
        assertEquals(View.INVISIBLE, tile(0, R.id.photo_wall_item_cb).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        mActivity.onBackPressed();
        assertEquals(mActivity.getString(R.string.back_press_again), ShadowToast.getTextOfLatestToast());
    }
}
