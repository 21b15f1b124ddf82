package module.home.location;

import com.amap.api.services.core.LatLonPoint;

import uikit.component.Util;

public class LocationHelper {
    
    public interface OnFetchLocationListener{
        void onFetch(LatLonPoint point, String address);
    }
    
    private static LocationHelper instance = null;
    public LocationListener mLocationListener = new LocationListener();

    /**
     * Created lazily on first call, with creation guarded by the class lock.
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

    public LocationHelper initLocation() {
        return this;
    }

    public LocationHelper initLocation(int mode) {
        return this;
    }

    public void registerLocationCallback(LocationListener.LocationCallback callback) {
        
    }

    public void unregisterLocationCallback(LocationListener.LocationCallback callback) {

    }

    public void startLocation() {
        
    }

    public void stopLocation() {
        
    }

    /**
     * 停止定位并清除回调
     */
    public void stopLocationClearCallback() {
        
    }

    public void fetchLocation(double latitude, double longitude, OnFetchLocationListener listener) {

    }
    
    // Buffer holds degrees, minutes and seconds as three 8-byte rationals
    public static float convertToFloat(byte[] degreeBytes) {
        // The buffer must hold at least 24 bytes.
        float degree = convertToFloatFromDividedByte(degreeBytes, 0);
        float minute = convertToFloatFromDividedByte(degreeBytes, 8);
        float second = convertToFloatFromDividedByte(degreeBytes, 16);
        
        // Example: 31°, 30', 36" gives 31 + 0.5 + 0.01 = 31.51. No sign is applied.
        float result = degree + minute * 1.0f / 60 + second * 1.0f/3600;
        
        return result;
    }

    // Reads a rational stored as a 4-byte numerator followed by a 4-byte denominator
    public static float convertToFloatFromDividedByte(byte[] doubleBytes, int startLocation) {
        byte[] dividedBytes = new byte[8];
        // startLocation + 8 must not exceed the array length, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(doubleBytes, startLocation, dividedBytes, 0, 8);
        int numerator = Util.byteArrayToInt(dividedBytes, 0, false);
        int denominator = Util.byteArrayToInt(dividedBytes, 4, false);
        // Float division does not throw: a zero denominator yields Infinity or NaN.
        float result = (float)numerator/denominator;
        return result;
    }
}
