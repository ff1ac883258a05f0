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

	private SharedPreferences mPrefs;

	private SharedPreferencesUtil() {
		mPrefs = WTBApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SharedPreferencesUtil getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SharedPreferencesUtil();
		}
		return INSTANCE;
	}

	public boolean readBoolean(String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}

	public void write(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public String readString(String key, String defValue) {
		return mPrefs.getString(key, defValue);
	}

	// value为null时删除该项
	public void write(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}
}
