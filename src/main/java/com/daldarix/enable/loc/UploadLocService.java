/*
 * Background service that gets the device position from the location SDK at intervals and posts it
 * to the server as JSON. onCreate builds the client and its options, onStartCommand starts it and
 * asks for an immediate fix, and onDestroy stops it. Each fix reaches MyLocationListener, which
 * does nothing unless a user is logged in. Otherwise it builds LocationInfoParams with the session
 * id, stores it on the application and passes it to setGeo. Binding is not supported.
 */
package com.daldarix.enable.loc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.daldarix.bean.http.LocationInfoParams;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.BaseReturnInfo;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class UploadLocService extends Service {
	private LocationClient mLocationClient = null;
	private BDLocationListener myListener = new MyLocationListener();
	protected Gson gson;

	@Override
	public void onCreate() {
		super.onCreate();
		gson = new Gson();
		mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(300000);// 5分钟定位一次
		option.setIsNeedAddress(true);
		option.setAddrType("all");
		mLocationClient.setLocOption(option);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLocationClient.start();
		if (mLocationClient != null && mLocationClient.isStarted()) {
			// Asks for one fix now rather than waiting for the first periodic one.
			mLocationClient.requestLocation();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		mLocationClient.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Serializes the params with Gson and posts them as the request body; a null argument sends
	 * nothing. The success callback is empty, so the server reply is not used.
	 */
	private void setGeo(LocationInfoParams locationinfo) {
		if (locationinfo != null) {
			StringEntity httpentity = HttpRequestClient
					.getStringEntity(gson.toJson(locationinfo));
			HttpRequestClient
					.getAsyncHttpClient()
					.post(this,
							Urls.PEOPLE_GET_SET,
							null,
							httpentity,
							"application/javascript",
							new GsonResponseHandler<BaseReturnInfo>(this) {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers,
										String responseString,
										BaseReturnInfo result) {

								}
							});
		}
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (WTBApplication.getInstance().getUserLoginInfo() != null) {
				LocationInfoParams locationinfo = null;
				// 定位失败或坐标异常时使用默认坐标
				if ((location == null || location.getLatitude() > 180
						|| location.getLatitude() < 0
						|| location.getLongitude() > 180 || location
						.getLongitude() < 0)) {
					// A null fix, or either axis outside 0..180, takes this branch; for example a
					// latitude of -33.9 fails the < 0 test and gets the fixed coordinates.
					locationinfo = new LocationInfoParams(WTBApplication
							.getInstance().getUserLoginInfo().sessionid,
							30.20024, 120.226501);
				} else {
					locationinfo = new LocationInfoParams(WTBApplication
							.getInstance().getUserLoginInfo().sessionid,
							location.getLatitude(), location.getLongitude());
				}
				// Stored before the upload, so readers of WTBApplication.getLocationInfo see this
				// fix whether or not the post succeeds.
				WTBApplication.getInstance().setLocationInfo(locationinfo);
				setGeo(locationinfo);
			}
		}
	}
}
