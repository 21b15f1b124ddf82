package com.madv360.madv.model;

import foundation.activeandroid.Model;

/**
 * One SD card of the server's white list, as cached on the phone.
 */
public class SDCardWhiteListCache extends Model {

    public String sdName;

    public String sdMid;

    public String sdOid;

    public String sdPnm;

    public long updateTime;
}
