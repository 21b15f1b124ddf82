/*
 * Keeps LocationCallback objects and notifies each, in registration order, when onLocationChanged
 * runs; the list is created on first registration, and null or duplicate callbacks are ignored.
 */
package module.home.location;

import java.util.ArrayList;

public class LocationListener {

    private ArrayList<LocationCallback> mLocationCallbacks = null;

    public void onLocationChanged(){
        if (mLocationCallbacks == null) {
            return;
        }

        // Iterates over a copy so a callback may unregister itself or others during notification
        // without a ConcurrentModificationException.
        for (LocationCallback cb : new ArrayList<>(mLocationCallbacks)) {
            cb.onReceiveLocation();
        }
    }

    public void registerCallback(LocationCallback cb) {
        if (cb == null) {
            return;
        }

        if (mLocationCallbacks == null) {
            mLocationCallbacks = new ArrayList<>();
        }

        if (!mLocationCallbacks.contains(cb)) {
            mLocationCallbacks.add(cb);
        }
    }

    public void unregisterCallback(LocationCallback cb) {
        if (cb == null) {
            return;
        }

        if (mLocationCallbacks == null) {
            return;
        }

        if (mLocationCallbacks.contains(cb)) {
            mLocationCallbacks.remove(cb);
        }
    }

    public void clearCallback() {
        if (mLocationCallbacks == null) {
            return;
        }

        mLocationCallbacks.clear();
    }

    public static interface LocationCallback {
        public void onReceiveLocation();
    }
}
