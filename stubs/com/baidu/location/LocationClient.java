// 百度定位 SDK 的替身：用 Android 的 LocationManager 最后已知位置（先 GPS，后网络）回答定位请求，
// 没有位置时交给监听 null
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient {
	private Context mContext;
	private BDLocationListener mListener;
	private LocationClientOption mOption;
	private boolean mStarted;

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		mStarted = true;
	}

	public boolean isStarted() {
		return mStarted;
	}

	/** 返回 0 表示已请求，1 表示未启动 */
	public int requestLocation() {
		if (!mStarted) {
			return 1;
		}
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last == null) {
			last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		BDLocation location = null;
		if (last != null) {
			location = new BDLocation();
			location.setLatitude(last.getLatitude());
			location.setLongitude(last.getLongitude());
		}
		mListener.onReceiveLocation(location);
		return 0;
	}

	public void stop() {
		mStarted = false;
	}
}
