/*
 * Shows short toasts on the application context, so callers need no Activity.
 */
package com.daldarix.util;

import android.widget.Toast;

import com.daldarix.ui.WTBApplication;

/*
 * 封装了系统自带的Toast
 */
public class ToastUtil {
	/*
	 * 短时间的气泡提示
	 */
	public static void showShort(String msg) {
		Toast.makeText(WTBApplication.getInstance(),
				msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void showShort(int rsid) {
		// Ids of 0 or below are skipped instead of being passed to Toast.makeText.
		if(rsid > 0) {
			Toast.makeText(WTBApplication.getInstance(),
					rsid, Toast.LENGTH_SHORT).show();
		}
	}
}
