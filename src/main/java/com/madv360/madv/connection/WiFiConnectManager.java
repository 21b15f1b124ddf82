/*
 * Wraps the system Wi-Fi and connectivity services for the camera connection code. It reaches them
 * through the context that App keeps, so App.onCreate must have run first. The lazily made
 * singleton holds no state; each call asks the system afresh.
 */
package com.madv360.madv.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import bootstrap.appContainer.App;

import java.util.List;

public class WiFiConnectManager {

    private static WiFiConnectManager sInstance;

    /**
     * Synchronized so that two threads calling at once get the same instance.
     */
    public static synchronized WiFiConnectManager getInstance() {
        if (sInstance == null) {
            sInstance = new WiFiConnectManager();
        }
        return sInstance;
    }

    public boolean isWiFiOpened() {
        return getWifiManager().isWifiEnabled();
    }

    public boolean activeNetworkInfoIsWifi() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network this is null and the result is false; a connected mobile network
        // also gives false.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Forgets the saved network of that name, so the phone does not join it again by itself.
     */
    public void disconnectWP2WiFi(String ssid) {
        WifiManager wifiManager = getWifiManager();
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // The system gives null here, for instance while Wi-Fi is off, and then nothing is
        // removed.
        if (configs == null) {
            return;
        }
        for (WifiConfiguration config : configs) {
            // Saved configurations hold the name inside double quotes, so the bare ssid is wrapped
            // before comparing. Every matching entry is removed, not only the first.
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                wifiManager.removeNetwork(config.networkId);
            }
        }
    }

    private WifiManager getWifiManager() {
        return (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
    }
}
