/*
 * Session id plus a latitude and longitude pair.
 */
package com.daldarix.bean.http;

public class LocationInfoParams {
	/**
	 * 会话ID
	 */
	public String sessionid;

	/**
	 * 纬度
	 */
	public double lat;

	/**
	 * 经度
	 */
	public double lng;

	public LocationInfoParams(String sessionid, double latitude, double longitude) {
		super();
		this.sessionid = sessionid;
		this.lat = latitude;
		this.lng = longitude;
	}

	/**
	 * Latitude comes first: (sid, 31.2, 121.5) gives "31.2 121.5".
	 */
	@Override
	public String toString() {
		return lat + " " + lng;
	}

}
