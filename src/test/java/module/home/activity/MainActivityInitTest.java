/*
 * Checks what MainActivity does at start-up with the cached SD card white list and the GPU report.
 * Each launch starts from a table holding a single cached card. A launch is treated as done once
 * the stub server has received a GPU report carrying a fresh serial, and the test then checks
 * whether the cache was replaced.
 */
package module.home.activity;

import static org.junit.Assert.*;

import com.madv360.madv.model.SDCardWhiteListCache;

import foundation.activeandroid.query.Delete;
import foundation.activeandroid.query.Select;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.StubServer;
import uikit.component.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityInitTest {

    /**
     * Newest first, so get(0) is always the card with the latest updateTime.
     */
    private static List<SDCardWhiteListCache> cache() {
        return new Select().from(SDCardWhiteListCache.class).orderBy("updateTime DESC").execute();
    }

    /** Caches one card, launches, and waits for the launch's GPU report on the server. */
    private static void launchWithCached(String name, long updateTime) throws Exception {
        new Delete().from(SDCardWhiteListCache.class).execute();
        SDCardWhiteListCache card = new SDCardWhiteListCache();
        card.sdName = name;
        card.updateTime = updateTime;
        card.save();
        // The serial is taken before the launch, so the wait below matches this launch's report
        // and not one from an earlier launch.
        String serial = StubServer.newSerial();
        Robolectric.buildActivity(MainActivity.class).setup();
        StubServer.idleUntil(() -> StubServer.get("api/report/gpu").contains("\"serial\":\"" + serial + "\""));
    }

    @Test
    public void whiteListIsReplacedOnlyByANewerOneAndTheGpuReportArrives() throws Exception {
        StubServer.start();
        PrivacyManager.getInstance().agreeAll();
        launchWithCached("mine", 1720000000000L);
        // The counter lets the looper idle about eleven more times, which gives a replacement of
        // the list time to happen, before checking that the cached card is still the only one.
        int[] idles = {0};
        StubServer.idleUntil(() -> idles[0]++ > 10);
        assertEquals("mine", cache().get(0).sdName);
        assertEquals(1, cache().size());

        // The cached card now has updateTime 1, older than the one offered. The wait ends when the
        // table holds three rows, and the newest row must carry the server's values.
        launchWithCached("old", 1);
        StubServer.idleUntil(() -> cache().size() == 3);
        SDCardWhiteListCache card = cache().get(0);
        // All fields are compared as one space-joined string, so a mismatch shows every field at
        // once.
        assertEquals("SD128G 0x000027 0x5048 SD128 1720000000000", card.sdName + " " + card.sdMid + " " + card.sdOid + " " + card.sdPnm + " " + card.updateTime);
        assertTrue(StubServer.get("api/report/gpu").contains("\"gl_es_version\":"));
    }
}
