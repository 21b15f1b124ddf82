// Stand-in for the camera device of the camera's client library: the camera that the phone
// reaches over the Wi-Fi network the camera opens.
package com.madv360.madv.model;

public class MVCameraDevice {

    private String mSSID;

    public MVCameraDevice(String ssid) {
        mSSID = ssid;
    }

    public String getSSID() {
        return mSSID;
    }
}
