/*
 * Holds static, process-wide HTTP state: a default cookie domain, one persistent cookie store, and
 * lazily built sync and async loopj clients that share that store. Cookies added through addCookie
 * are therefore sent by either client. init must run first. Otherwise the first call that needs
 * the cookie store throws NullPointerException. getStringEntity wraps a string as a UTF-8 request
 * body.
 */
package com.daldarix.util.http;

import android.app.Application;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * http请求帮助类
 */
public class HttpRequestClient {
	
	/**
	 * 数据提交格式:json格式
	 */
	public static final String CONTENTTYPE_JSON = "application/javascript";
	
	/**
	 * 请求的默认domain
	 */
	private static String mDoMainDefault;
	
	/**
	 * application实例对象,用于持久化存储
	 */
	private static Application mContext;
	
	/**
	 * 持久化Cookie对象
	 */
	private static PersistentCookieStore mCookieStore;
	
	/**
	 * 异步请求类
	 */
	private static AsyncHttpClient mAsyncHttpClient;
	
	/**
	 * 同步请求对象
	 */
	private static SyncHttpClient mSyncHttpClient;
	
	/**
	 * 根据某些初始值完成该类初始化
	 * @param defaultDomain
	 * @param application
	 */
	public static void init(String defaultDomain, Application application) {
		mDoMainDefault = defaultDomain;
		mContext = application;
	}
	
	/**
	 * 创建cookie对象
	 */
	private static void getCookieStroe() {
		// The store is built from mContext, so without init this fails fast instead of building a
		// store with no context.
		if(mContext == null) {
			throw new NullPointerException("Did you call init method?");
		}
		if(mCookieStore == null) {
			mCookieStore = new PersistentCookieStore(mContext);
			// Runs only once, when the store is first built. Cookies persisted by an earlier run
			// of the process are cleared on first use.
			mCookieStore.clear();
		}
	}
	
	/**
	 * 添加cookie到缓存中,默认的domain
	 * @param key
	 * @param value
	 */
	public static void addCookie(String key, String value) {
		// The empty domain makes the three-argument overload fall back to mDoMainDefault.
		addCookie(key, value, "");
	}
	
	/**
	 * 添加cookie到缓存中
	 * @param key
	 * @param value
	 * @param domain
	 */
	public static void addCookie(String key, String value, String domain) {
		BasicClientCookie cookie = new BasicClientCookie(key, value);
		// TextUtils.isEmpty is true for both null and "", so either one selects the default
		// domain.
		if(TextUtils.isEmpty(domain)) {
			cookie.setDomain(mDoMainDefault);
		} else {
			cookie.setDomain(domain);
		}
		// The cookie is built before the store is checked, but nothing is stored if init was never
		// called, because getCookieStroe throws.
		getCookieStroe();
		mCookieStore.addCookie(cookie);
	}
	
	/**
	 * 获取同步请求类的对象
	 * @return
	 */
	public static SyncHttpClient getSyncHttpClient() {
		// The client is built on the first call and reused afterwards. If getCookieStroe throws,
		// the field stays null and the next call tries again.
		if(mSyncHttpClient == null) {
			getCookieStroe();
			mSyncHttpClient = new SyncHttpClient();
			mSyncHttpClient.setCookieStore(mCookieStore);
		}
		return mSyncHttpClient;
	}
	
	/**
	 * 获取异步请求类的对象
	 * @return
	 */
	public static AsyncHttpClient getAsyncHttpClient() {
		if(mAsyncHttpClient == null) {
			getCookieStroe();
			mAsyncHttpClient = new AsyncHttpClient();
			mAsyncHttpClient.setCookieStore(mCookieStore);
		}
		return mAsyncHttpClient;
	}
	
	/**
	 * http请求继承自DEFAULT_CHARSET为ISO-8859-1,
	 * 可以自行指定，否者中文乱码
	 * @param targetStr
	 * @return
	 */
	public static StringEntity getStringEntity(String targetStr) {
		StringEntity stringentity = null;
		try {
			// Every Java platform must support UTF-8, so the null return on
			// UnsupportedEncodingException is not expected in practice.
			stringentity = new StringEntity(targetStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return stringentity;
	}
	
	
}
