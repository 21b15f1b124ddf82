/*
 * Drives the USB-disk screen end to end in Robolectric, with a temporary folder standing as the
 * attached disk through the otg_disk_dir system property. Each test broadcasts a USB attach from
 * the main screen, builds OTGActivity from the intent that this starts, and works on its list rows
 * through their status icons. Results are read back from the adapter's OTGMedia items, dialog
 * texts, toasts, copied local files and saved MVMedia records. setUp must run first: it sets the
 * property, writes the disk files, agrees to privacy and launches MainActivity, which handles the
 * attach.
 */
package module.home.udisk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import bootstrap.appContainer.AppConst;

import com.madv360.madv.R;
import com.madv360.madv.media.MVMedia;

import foundation.helper.SystemInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;

import module.home.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.StubServer;
import testsupport.Ui;
import uikit.component.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class OTGHelperTest {

    /**
     * JUnit creates and deletes this folder for each test, so every test starts from the four
     * files written in setUp.
     */
    @Rule
    public TemporaryFolder mDisk = new TemporaryFolder();
    private ActivityController<MainActivity> mMain;
    private OTGActivity mOtg;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        // Set before any activity is built, so the OTG screen lists this folder rather than a real
        // disk.
        System.setProperty("otg_disk_dir", mDisk.getRoot().getPath());
        // Three dated files plus a text file; the list test expects notes.txt to be left out even
        // though its day is the newest.
        file("DCIM/b.mp4", 3000, 2, 12);
        file("DCIM/a.jpg", 2000, 2, 11);
        file("d.jpg", 1000, 1, 12);
        file("notes.txt", 10, 3, 12);
        PrivacyManager.getInstance().agreeAll();
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(mMain.get().getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Writes size zero bytes and stamps the modification time with the given day and hour; month
     * index 4 is the fifth month because GregorianCalendar counts months from 0.
     */
    private void file(String path, int size, int day, int hour) throws Exception {
        File f = new File(mDisk.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(new GregorianCalendar(2024, 4, day, hour, 0).getTimeInMillis());
    }

    /**
     * Runs the main looper so the main screen's receiver acts on the broadcast, then builds
     * OTGActivity from the intent it started; media and status need mList, so they only work after
     * this.
     */
    private void attach() {
        mMain.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent it = shadowOf(mMain.get()).getNextStartedActivity();
        mOtg = Robolectric.buildActivity(OTGActivity.class, it).setup().get();
        mList = (ListView) mOtg.findViewById(R.id.lv_otg);
    }

    /**
     * Adapter positions hold files only: with the setUp disk, 0 is b.mp4, 1 is a.jpg and 2 is
     * d.jpg, and the date texts sit inside row views, as the count of 3 in the delete test shows.
     */
    private OTGMedia media(int row) {
        return (OTGMedia) mList.getAdapter().getItem(row);
    }

    /**
     * Idles first so pending list changes are laid out; getChildAt counts visible children, which
     * match adapter positions while the list sits at the top.
     */
    private ImageView status(int row) {
        shadowOf(Looper.getMainLooper()).idle();
        return (ImageView) mList.getChildAt(row).findViewById(R.id.iv_status);
    }

    /**
     * Gives the drawable's source resource id, so icons can be compared with R.drawable constants.
     */
    private static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * True when some text in the showing dialog equals the resource string exactly.
     */
    private boolean dialogSays(int resId) {
        return Ui.texts(Ui.dialogRoot()).contains(mOtg.getString(resId));
    }

    @Test
    public void attachOpensDiskNewestFirstUntilMainScreenLeaves() {
        attach();
        // Same-day files are grouped under one date and ordered newest first: b.mp4 at 12:00
        // before a.jpg at 11:00; 3000 bytes shows as 2.9 KB (3000/1024 is about 2.93), 2000 as 2.0
        // KB and 1000 stays in bytes.
        assertEquals(Arrays.asList("2024-05-02", "b.mp4", "2.9 KB", "a.jpg", "2.0 KB", "2024-05-01", "d.jpg", "1000 B"), Ui.texts(mList));
        // Once the main screen is destroyed, a further attach must start nothing.
        mMain.pause().stop().destroy();
        mMain.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mMain.get()).getNextStartedActivity());
    }

    @Test
    public void downloadChecksSpaceCopiesAndRepointsRecords() throws Exception {
        // The record shares the camera serial and ends in the same DCIM/a.jpg path as the disk
        // file, so a successful copy is expected to update it.
        SystemInfo.setCameraSerialID(mMain.get(), "cam");
        MVMedia record = new MVMedia();
        record.cameraUUID = "cam";
        record.remotePath = "/tmp/SD0/DCIM/a.jpg";
        record.save();
        attach();
        long margin = AppConst.sMinLeftSpaceForDownload;
        // Half of Long.MAX_VALUE as the required free space makes the space check fail on any
        // device; it is restored right after the click so later downloads pass.
        AppConst.sMinLeftSpaceForDownload = Long.MAX_VALUE / 2;
        status(1).performClick();
        AppConst.sMinLeftSpaceForDownload = margin;
        assertTrue(dialogSays(R.string.no_more_usable_space));
        // With the source gone, the second click fails the copy, showing the retry dialog and
        // Error status.
        new File(mDisk.getRoot(), "DCIM/a.jpg").delete();
        status(1).performClick();
        StubServer.idleUntil(() -> dialogSays(R.string.download_fail_pls_retry));
        assertEquals(OTGMedia.Status.Error, media(1).curStatus);
        // Recreating the file lets the third click succeed; the row icon switching to delete_black
        // marks completion.
        file("DCIM/a.jpg", 2000, 2, 11);
        status(1).performClick();
        StubServer.idleUntil(() -> icon(status(1)) == R.drawable.delete_black);
        assertEquals(2000, new File(media(1).localPath).length());
        // The earlier record now points at the local copy and is marked stitched.
        MVMedia saved = MVMedia.querySavedMedias("cam", "/tmp/SD0/DCIM/a.jpg", null).get(0);
        assertEquals(media(1).localPath, saved.getLocalPath());
        assertTrue(saved.isStitched);
    }

    @Test
    public void zeroRecordedLengthStillCopiesWholeFile() throws Exception {
        // Rewrites b.mp4 at 200000 bytes, replacing the 3000-byte file from setUp.
        file("DCIM/b.mp4", 200000, 2, 12);
        attach();
        // With a recorded length of 0, the copy still runs to the end of the file and progress
        // stays at 0%.
        media(0).length = 0;
        status(0).performClick();
        File local = new File(media(0).localPath);
        StubServer.idleUntil(() -> local.length() == 200000);
        assertTrue(Ui.texts(Ui.dialogRoot()).contains("0%"));
    }

    @Test
    public void backWhileCopyingCancelsAndDeletesPartialFile() throws Exception {
        // The source becomes a named pipe so the copy blocks until bytes are written; mkfifo must
        // exist on the host and exit with 0.
        File fifo = new File(mDisk.getRoot(), "DCIM/b.mp4");
        fifo.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        attach();
        // 1000 bytes written against a length of 4000 gives the 25% waited for below.
        media(0).length = 4000;
        status(0).performClick();
        File local = new File(media(0).localPath);
        // "rw" does not wait for a reader
        try (RandomAccessFile writer = new RandomAccessFile(fifo, "rw")) {
            writer.write(new byte[1000]);
            StubServer.idleUntil(() -> Ui.texts(Ui.dialogRoot()).contains("25%"));
            // Back during a copy asks for confirmation; OK cancels, and closing the writer
            // afterwards ends the blocked read.
            mOtg.onBackPressed();
            Ui.clickInDialog(mOtg.getString(R.string.ok));
        }
        // The partial local file is removed, the screen stays open and the row returns to its
        // download icon.
        StubServer.idleUntil(() -> !local.exists());
        assertFalse(mOtg.isFinishing());
        assertEquals(R.drawable.down_black, icon(status(0)));
    }

    @Test
    public void deleteRemovesRowOnlyWhenDiskFileGoes() throws Exception {
        // A local copy of d.jpg is put in place before attach.
        File local = new File(Environment.getExternalStorageDirectory(), "media/d.jpg");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), new byte[1000]);
        attach();
        // With the disk file gone, deleting fails: a toast and all three rows remain.
        new File(mDisk.getRoot(), "d.jpg").delete();
        status(2).performClick();
        Ui.clickInDialog(mOtg.getString(R.string.delete));
        assertEquals(mOtg.getString(R.string.delete_fail_pls_retry), ShadowToast.getTextOfLatestToast());
        assertEquals(3, mList.getAdapter().getCount());
        // After the file is recreated, the same delete removes it from the disk and the row count
        // drops to 2.
        file("d.jpg", 1000, 1, 12);
        status(2).performClick();
        Ui.clickInDialog(mOtg.getString(R.string.delete));
        assertFalse(new File(mDisk.getRoot(), "d.jpg").exists());
        assertEquals(2, mList.getAdapter().getCount());
    }
}
