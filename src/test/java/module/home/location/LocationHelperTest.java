/*
 * Checks the LocationHelper singleton. Location fixes go to registered callbacks only while
 * updates run. Stopping clears every callback, and coarse mode takes fixes from the network
 * provider only. fetchLocation returns the point together with the first geocoder address line, or
 * null when the geocoder finds nothing.
 */
package module.home.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The helper is a singleton shared by both tests, so the test leaves it stopped with its
     * callbacks cleared.
     */
    private final LocationHelper mHelper = LocationHelper.getInstance();
    /**
     * Fix counts per callback: index 0 for a and index 1 for b.
     */
    private final int[] mFixes = new int[2];

    /**
     * Simulates a fix from the given provider and idles the main looper so that the listener runs
     * before the counts are read.
     */
    private void fix(String provider) {
        shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(new Location(provider));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixesReachRegisteredCallbacksUntilUnregisteredOrStopped() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationListener.LocationCallback a = () -> mFixes[0]++;
        LocationListener.LocationCallback b = () -> mFixes[1]++;
        mHelper.registerLocationCallback(a);
        mHelper.registerLocationCallback(b);
        mHelper.initLocation(Criteria.ACCURACY_FINE).startLocation();
        // Both callbacks get the first fix, giving {1, 1}. After b is unregistered, only a gets
        // the second fix, giving {2, 1}.
        fix(LocationManager.GPS_PROVIDER);
        mHelper.unregisterLocationCallback(b);
        fix(LocationManager.GPS_PROVIDER);
        assertArrayEquals(new int[]{2, 1}, mFixes);

        // Stopping clears all callbacks, so the next fix is lost. Re-registering b without
        // restarting does not bring fixes back either, so the counts stay {2, 1}.
        mHelper.stopLocationClearCallback();
        fix(LocationManager.GPS_PROVIDER);
        mHelper.registerLocationCallback(b);
        fix(LocationManager.GPS_PROVIDER);
        assertArrayEquals(new int[]{2, 1}, mFixes);

        // After a restart in coarse mode, the GPS fix is not delivered and the network fix reaches
        // b, giving {2, 2}.
        mHelper.initLocation(Criteria.ACCURACY_COARSE).startLocation();
        fix(LocationManager.GPS_PROVIDER);
        fix(LocationManager.NETWORK_PROVIDER);
        assertArrayEquals(new int[]{2, 2}, mFixes);
        mHelper.stopLocationClearCallback();
    }

    private Object[] fetch(List<Address> found) throws Exception {
        Geocoder geocoder = new Geocoder(mApp);
        shadowOf(geocoder).setFromLocation(found);
        // Swaps the helper's private geocoder for a shadowed one that returns the given list for
        // any reverse lookup.
        ReflectionHelpers.setField(mHelper, "mGeocoder", geocoder);
        Object[] got = new Object[2];
        mHelper.fetchLocation(31.5, 121.25, (point, address) -> {
            got[0] = point;
            got[1] = address;
        });
        // Polls in 10 ms steps, draining the main looper each time, until the callback has set the
        // point. It gives up after 500 rounds (about 5 s), and the assert below then fails.
        for (int i = 0; i < 500 && got[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(new LatLonPoint(31.5, 121.25), got[0]);
        return got;
    }

    @Test
    public void fetchLocationGivesTheAddressOfThePointOrNull() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Harbour Road");
        // One result gives its first address line; an empty result gives a null address.
        assertEquals("1 Harbour Road", fetch(List.of(address))[1]);
        assertNull(fetch(List.of())[1]);
    }
}
