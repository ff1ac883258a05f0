/*
 * Formats a yyyyMMdd birthday and computes haversine distance between two locations.
 */
package com.daldarix.util;

import com.daldarix.bean.http.LocationInfoParams;

/**
 * 个人信息显示帮助类
 */
public class ProfileUtil {

	/** 地球半径(米) **/
	private static final double EARTH_RADIUS = 6371000;

	/**
	 * 生日(yyyyMMdd)转为显示的字符串
	 */
	public String getBirthdayString(int birth) {
		// Splits the yyyyMMdd int by /10000, /100%100 and %100 and pads month and day to two
		// digits. For example, 12345678 gives "1234-56-78"; values are not checked.
		return String.format("%d-%02d-%02d", birth / 10000, birth / 100 % 100, birth % 100);
	}

	/**
	 * 两个位置间的距离(haversine公式), 1公里以内显示米
	 */
	public static String getDistance(LocationInfoParams mine, LocationInfoParams other) {
		if (mine == null || other == null) {
			// A missing location on either side yields an empty string rather than a distance.
			return "";
		}
		double dLat = Math.toRadians(other.lat - mine.lat);
		double dLng = Math.toRadians(other.lng - mine.lng);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(mine.lat)) * Math.cos(Math.toRadians(other.lat))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// The result is in metres because EARTH_RADIUS is in metres.
		double distance = 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
		if (distance < 1000) {
			// Under 1 km the metres are truncated: 850.9 becomes "850m". From 1 km up it uses one
			// decimal: 1234.5 becomes "1.2km".
			return (int) distance + "m";
		}
		return String.format("%.1fkm", distance / 1000);
	}
}
