package com.daldarix.util;

import android.util.Log;

/**
 * 调试用Log封装类,可控制是否打印Log
 */
public class LogUtil {
	/**
	 * 控制是否输出Log
	 */
	public static boolean LogD = true;
	/**
	 * The flags are global. setAll, openAll and closeAll change logging for every caller.
	 */
	public static boolean LogW = true;
	public static boolean LogE = true;
	
	/*
	 * set the logD, logW, logE flag
	 */
	public static void setAll(boolean d, boolean w, boolean e) {
		LogD = d;
		LogW = w;
		LogE = e;
	}
	
	/*
	 * close all the LogDWE
	 */
	public static void closeAll() {
		setAll(false, false, false);
	}
	
	/*
	 * open all the LogDWE
	 */
	public static void openAll() {
		setAll(true, true, true);
	}

	/*
	 * Send a DEBUG log message
	 */
	public static void d(String TAG, String Msg) {
		// When a flag is off, the message is dropped without any output.
		if (LogD) {
			Log.d(TAG, Msg);
		}
	}

	/*
	 * Send a WARN log message
	 */
	public static void w(String TAG, String Msg) {
		if (LogW) {
			Log.w(TAG, Msg);
		}
	}

	/*
	 * Send a ERROR log message
	 */
	public static void e(String TAG, String Msg) {
		if (LogE) {
			Log.e(TAG, Msg);
		}
	}
}
