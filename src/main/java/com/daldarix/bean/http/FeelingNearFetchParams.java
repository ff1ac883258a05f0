/*
 * Paged feeling query filtered by TYPE_FOLLOW or TYPE_GEO, a position and a gender.
 */
package com.daldarix.bean.http;

import com.daldarix.bean.Constant;

/**
 * 获取分页的fellings
 * 
 */
public class FeelingNearFetchParams {
    public static final String TYPE_FOLLOW = "following";

    public static final String TYPE_GEO = "geo";

    public String sessionid;

    /**
     * 请参照常量定义的值
     */
    public String bytype;
    public double lng;
    public double lat;
    public int gender;

    public int start;

    public int count = Constant.PAGE_DEFAULT_COUNT;

    /**
     * Copies lat and lng out of locationinfo, which must not be null, and ignores its sessionid;
     * count replaces the default of ten, so passing 0 sends 0.
     */
    public FeelingNearFetchParams(String sessionid, String bytype,
            LocationInfoParams locationinfo, int gender, int start, int count) {
        super();
        this.sessionid = sessionid;
        this.bytype = bytype;
        this.lng = locationinfo.lng;
        this.lat = locationinfo.lat;
        this.gender = gender;
        this.start = start;
        this.count = count;
    }

}
