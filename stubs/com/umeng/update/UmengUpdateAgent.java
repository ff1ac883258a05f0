// 友盟自动更新 SDK 的替身：没有更新服务器，检查更新总是在主线程上报告"无更新"(1)
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	/**
	 * Never read here, so the SDK's status 2 (no Wi-Fi) never comes; sDialogListener is never
	 * called either.
	 */
	private static boolean sUpdateOnlyWifi = true;
	private static UmengUpdateListener sUpdateListener;
	private static UmengDialogButtonListener sDialogListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		sUpdateOnlyWifi = onlyWifi;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sUpdateListener = listener;
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
		sDialogListener = listener;
	}

	public static void update(Context context) {
		reportNoUpdate();
	}

	public static void forceUpdate(Context context) {
		reportNoUpdate();
	}

	// 与 SDK 一样异步回调：调用者可在检查之后再设置监听
	private static void reportNoUpdate() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sUpdateListener != null) {
					sUpdateListener.onUpdateReturned(1, null);
				}
			}
		});
	}
}
