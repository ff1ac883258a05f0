// 百度定位 SDK 的替身：用 Android 的 LocationManager 最后已知位置（先 GPS，后网络）回答定位请求，
// 没有位置时交给监听 null。启动后若定位间隔不小于 1000 毫秒，在主线程每隔一个间隔回答一次，直到停止
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private Context mContext;
	private BDLocationListener mListener;
	private LocationClientOption mOption;
	private boolean mStarted;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mScan = new Runnable() {
		@Override
		public void run() {
			requestLocation();
			mHandler.postDelayed(this, mOption.getScanSpan());
		}
	};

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
		if (!mStarted && mOption != null && mOption.getScanSpan() >= 1000) {
			mHandler.postDelayed(mScan, mOption.getScanSpan());
		}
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
		// Calls the listener synchronously and without a null check; the Baidu SDK delivers
		// results asynchronously and returns 2 from requestLocation when no listener is
		// registered.
		mListener.onReceiveLocation(location);
		return 0;
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mScan);
	}
}
