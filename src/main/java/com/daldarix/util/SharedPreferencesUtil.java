/*
 * Process-wide singleton for reading and writing boolean and string values in the private "wtb"
 * preferences file.
 */
package com.daldarix.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.daldarix.ui.WTBApplication;

/**
 * 本地键值存储
 */
public class SharedPreferencesUtil {
	private static final String PREFS_NAME = "wtb";

	private static SharedPreferencesUtil INSTANCE;

	// 每次取当前应用实例的存储（测试中每个用例都有新的应用实例）
	private SharedPreferences prefs() {
		return WTBApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Lazily created under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized SharedPreferencesUtil getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SharedPreferencesUtil();
		}
		return INSTANCE;
	}

	public boolean readBoolean(String key, boolean defValue) {
		// Returns defValue when the key is absent.
		return prefs().getBoolean(key, defValue);
	}

	public void write(String key, boolean value) {
		// commit() writes synchronously on the calling thread, and its success flag is not
		// returned.
		prefs().edit().putBoolean(key, value).commit();
	}

	public String readString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	// value为null时删除该项
	public void write(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}
}
