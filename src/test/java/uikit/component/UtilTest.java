/*
 * Unit tests of version comparison, byte decoding, and size and duration formatting.
 */
package uikit.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import foundation.helper.FilesUtils;
import foundation.helper.TimeUtil;

import module.home.location.LocationHelper;

import org.junit.Test;

public class UtilTest {

    @Test
    public void compareVersionComparesEachPartAsANumber() {
        assertTrue(Util.compareVersion("1.2.10", "1.2.9") > 0);
        assertTrue(Util.compareVersion("1.3", "1.2.99") > 0);
        assertTrue(Util.compareVersion("1.2.9", "1.10") < 0);
        // A missing trailing part is expected to compare as zero.
        assertEquals(0, Util.compareVersion("1.2", "1.2.0"));
    }

    @Test
    public void convertToFloatReadsThreeLittleEndianRationals() {
        // 31/1 degrees, 60/2 minutes, 3600/100 seconds
        byte[] bytes = {31, 0, 0, 0, 1, 0, 0, 0, 60, 0, 0, 0, 2, 0, 0, 0, 16, 14, 0, 0, 100, 0, 0, 0};
        // Worked through: 31 + 30/60 + 36/3600 = 31 + 0.5 + 0.01 = 31.51.
        assertEquals(31.51f, LocationHelper.convertToFloat(bytes), 1e-4f);
        // With the flag set to true, the first byte is expected to be the most significant.
        assertEquals(0x01020304, Util.byteArrayToInt(new byte[]{1, 2, 3, 4}, 0, true));
    }

    @Test
    public void sizesAndDurationsAreFormattedForTheTiles() {
        assertEquals("512 B", FilesUtils.formatFileSize(512));
        assertEquals("1.5 KB", FilesUtils.formatFileSize(1536));
        assertEquals("2.0 MB", FilesUtils.formatFileSize(2L * 1024 * 1024));
        // 1288490189 / 1024³ ≈ 1.2000, so the value is rounded to "1.2".
        assertEquals("1.2 GB", FilesUtils.formatFileSize(1288490189L));
        assertEquals("01:05", TimeUtil.secToTime(65));
        // Once a duration passes an hour, an hour field is added that is not padded to two digits.
        assertEquals("1:01:05", TimeUtil.secToTime(3665));
    }
}
