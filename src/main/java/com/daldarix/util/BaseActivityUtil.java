/*
 * Thin static wrappers over Activity navigation. Each route ends in startActivity,
 * startActivityForResult or finish on the given activity.
 */
package com.daldarix.util;

import android.app.Activity;
import android.content.Intent;

/**
 * 界面跳转帮助类
 */
public class BaseActivityUtil {

	/**
	 * 跳转到某界面
	 * 
	 * @param finishSelf 是否关闭当前界面
	 */
	public static void startActivity(Activity from, Class<?> cls, boolean finishSelf) {
		// Builds an explicit Intent for cls and delegates to the Intent overload.
		startActivity(from, new Intent(from, cls), finishSelf, false);
	}

	/**
	 * 跳转到某界面
	 * 
	 * @param finishSelf 是否关闭当前界面
	 * @param unused 未使用，调用处都传false
	 */
	public static void startActivity(Activity from, Intent intent, boolean finishSelf, boolean unused) {
		// The new screen is started before finish, so the current one is closed only after the
		// launch has been requested.
		from.startActivity(intent);
		if (finishSelf) {
			from.finish();
		}
	}

	public static void startActivityForResult(Activity from, Intent intent, int requestCode) {
		from.startActivityForResult(intent, requestCode);
	}

	/**
	 * 返回上一界面
	 */
	public static void simpleBack(Activity activity) {
		activity.finish();
	}
}
