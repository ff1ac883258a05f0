// 百度地图 SDK 的替身：应用不显示地图，初始化无事可做
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	/**
	 * Does nothing, unlike the Baidu map SDK.
	 */
	public static void initialize(Context context) {
	}
}
