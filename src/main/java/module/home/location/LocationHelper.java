/*
 * Wraps the Android location service as a process-wide singleton: startLocation subscribes the
 * chosen provider on the main looper, and each fix is passed to the shared LocationListener, which
 * notifies registered callbacks without handing them the Location. Callers register callbacks,
 * start updates, and later stop them with stopLocation or stopLocationClearCallback. The provider
 * is network by default and read at start, so initLocation(mode) must come before startLocation.
 * The helper also reverse-geocodes coordinates in the background and decodes degree, minute and
 * second rationals from byte buffers into decimal degrees.
 */
package module.home.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import bootstrap.appContainer.App;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.List;

import module.model.BackgroundTaskHelper;

import uikit.component.Util;

public class LocationHelper {
    
    public interface OnFetchLocationListener{
        void onFetch(LatLonPoint point, String address);
    }
    
    private static volatile LocationHelper instance = null;
    public LocationListener mLocationListener = new LocationListener();
    private String mProvider = LocationManager.NETWORK_PROVIDER;
    private Geocoder mGeocoder;
    // Hands each fix of the system's location service on to mLocationListener.
    private android.location.LocationListener mSystemLocationListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLocationListener.onLocationChanged();
        }
    };

    /**
     * Double-checked locking; instance is volatile so a thread never sees a partly built object.
     */
    public static LocationHelper getInstance() {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper();
                }
            }
        }

        return instance;
    }

    /**
     * Keeps the current provider and returns this for chaining.
     */
    public LocationHelper initLocation() {
        return this;
    }

    public LocationHelper initLocation(int mode) {
        // mode is a Criteria accuracy: ACCURACY_FINE uses GPS, any other the network.
        mProvider = mode == Criteria.ACCURACY_FINE ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        return this;
    }

    public void registerLocationCallback(LocationListener.LocationCallback callback) {
        mLocationListener.registerCallback(callback);
    }

    public void unregisterLocationCallback(LocationListener.LocationCallback callback) {
        mLocationListener.unregisterCallback(callback);
    }

    public void startLocation() {
        LocationManager lm = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Zero time and distance limits deliver every update, on the main thread; without location
        // permission the system throws SecurityException.
        lm.requestLocationUpdates(mProvider, 0, 0, mSystemLocationListener, Looper.getMainLooper());
    }

    public void stopLocation() {
        LocationManager lm = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Callbacks stay registered, so a later startLocation notifies them again.
        lm.removeUpdates(mSystemLocationListener);
    }

    /**
     * 停止定位并清除回调
     */
    public void stopLocationClearCallback() {
        stopLocation();
        mLocationListener.clearCallback();
    }

    public void fetchLocation(double latitude, double longitude, OnFetchLocationListener listener) {
        // Looked up off the main thread; the listener gets the address (null when none is found)
        // on the main thread.
        if (mGeocoder == null) {
            // Created once and reused by later lookups.
            mGeocoder = new Geocoder(App.getContext());
        }
        BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<String>() {
            @Override
            public String run() {
                try {
                    List<Address> addresses = mGeocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        return addresses.get(0).getAddressLine(0);
                    }
                } catch (IOException e) {
                    // No address: the listener gets null.
                }
                return null;
            }
        }, new BackgroundTaskHelper.Callback1<String>() {
            @Override
            public void onCall(String address) {
                listener.onFetch(new LatLonPoint(latitude, longitude), address);
            }
        });
    }
    
    // Buffer holds degrees, minutes and seconds as three 8-byte rationals
    public static float convertToFloat(byte[] degreeBytes) {
        float degree = convertToFloatFromDividedByte(degreeBytes, 0);
        float minute = convertToFloatFromDividedByte(degreeBytes, 8);
        float second = convertToFloatFromDividedByte(degreeBytes, 16);
        
        // Example: 30 degrees, 15 minutes and 36 seconds give 30 + 0.25 + 0.01 = 30.26; the buffer
        // needs at least 24 bytes.
        return degree + minute * 1.0f / 60 + second * 1.0f/3600;
    }

    // Reads a rational stored as a 4-byte numerator followed by a 4-byte denominator
    public static float convertToFloatFromDividedByte(byte[] doubleBytes, int startLocation) {
        byte[] dividedBytes = new byte[8];
        System.arraycopy(doubleBytes, startLocation, dividedBytes, 0, 8);
        int numerator = Util.byteArrayToInt(dividedBytes, 0, false);
        int denominator = Util.byteArrayToInt(dividedBytes, 4, false);
        // Float division, e.g. 3600 over 100 gives 36.0; a zero denominator yields Infinity or NaN
        // rather than an exception, and fewer than startLocation + 8 bytes makes arraycopy throw
        // IndexOutOfBoundsException.
        return (float)numerator/denominator;
    }
}
