/*
 * Application subclass that keeps a static self reference and, on create, initializes the HTTP
 * client, database, chat, map SDK, analytics and image loader. It also serves as the shared store
 * for session state. Login info is kept as one Gson JSON string in shared preferences, so each
 * getUserLoginInfo call re-reads and re-parses it, and a null save clears it.
 * getUserLoginInfoNeedLogin and getUserSessionId add a redirect to login when nothing is stored.
 * The latest location lives only in memory.
 */
package com.daldarix.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.baidu.mapapi.SDKInitializer;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.impl.FileCountLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.orm.SugarContext;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.daldarix.R;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.bean.http.LocationInfoParams;
import com.daldarix.ui.login.LoginActivity;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.DBUtil;
import com.daldarix.util.DisplayUtil;
import com.daldarix.util.SharedPreferencesUtil;
import com.daldarix.util.ToastUtil;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.im.IMUtil;

import java.io.File;

/**
 * 应用实例
 * 
 * @ClassName: WTBApplication
 */
public class WTBApplication extends Application {
	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static WTBApplication INSTANCE;

	private final String KEY_USERINFO = "userinfo";

	private Gson gson;

	/**
	 * Static, so it returns to true only when the process restarts; MainActivity clears it after
	 * its first update check.
	 */
	public static boolean isFirstOpen = true;// 第一次打开，去检查一下版本

	private LocationInfoParams mLocationInfo;// 用户位置信息

	public LocationInfoParams getLocationInfo() {
		return mLocationInfo;
	}

	/**
	 * Null is ignored, so once a location is set this setter never clears it.
	 */
	public synchronized void setLocationInfo(LocationInfoParams locationInfo) {
		if (locationInfo != null) {
			this.mLocationInfo = locationInfo;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		INSTANCE = this;
		gson = new Gson();
		// Runs after INSTANCE and gson are set, so the code it starts can already use getInstance.
		initEnv();
	}

	@Override
	public void onTerminate() {
		SugarContext.terminate();
		super.onTerminate();
	}

	/**
	 * 获取Application实例
	 * 
	 * @return
	 */
	public static WTBApplication getInstance() {
		return INSTANCE;
	}

	private void initEnv() {
		HttpRequestClient.init(Urls.DOMAIN, this);
		new DBUtil().initDb();
		IMUtil.getInstance().init(this);

		// 百度的前期准备
		SDKInitializer.initialize(this);

		// 友盟准备
		MobclickAgent.setDebugMode(true);
		UmengUpdateAgent.setUpdateOnlyWifi(false); // 目前我们默认在Wi-Fi接入情况下才进行自动提醒。如需要在其他网络环境下进行更新自动提醒，则请添加该行代码

		initImageLoader(); // 图片
	}

	private void initImageLoader() {
		// Memory cache is limited to 2 MB (2 * 1024 * 1024 = 2,097,152 bytes), and the explicit
		// disc cache keeps up to 50 files under wtb/img/cache on external storage. Downloads use a
		// 5 s connect timeout and a 30 s read timeout, and LIFO loads the most recently requested
		// images first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.memoryCacheExtraOptions(280, 400)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(
						new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.discCacheSize(50 * 1024 * 1024)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(10)
				.defaultDisplayImageOptions(
						DisplayUtil.getDisPlayOption(R.drawable.default_big))
				.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
				.discCache(
						new FileCountLimitedDiscCache(
								new File(Environment
										.getExternalStorageDirectory()
										+ "/wtb/img/cache"), 50)).build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 清除用户登录信息
	 */
	public void clearUserLoginInfo() {
		saveUserLoginInfo(null);
	}

	/**
	 * 存入用户登录信息
	 * 
	 * @param userLoginInfo
	 */
	public void saveUserLoginInfo(UserLoginInfo userLoginInfo) {
		// A null argument writes null under the key instead of JSON; clearUserLoginInfo uses this
		// path.
		if (userLoginInfo == null) {
			SharedPreferencesUtil.getInstance().write(KEY_USERINFO, null);
		} else {
			SharedPreferencesUtil.getInstance().write(KEY_USERINFO,
					gson.toJson(userLoginInfo));
		}
	}

	/**
	 * 获取用户登录信息, 无登录信息自动去登录页
	 * 
	 * @return
	 */
	public UserLoginInfo getUserLoginInfoNeedLogin(Activity context) {
		// A null activity returns null without reading stored info or redirecting. Otherwise a
		// missing login shows a toast and starts LoginActivity, yet still returns null, so callers
		// must check the result.
		if (context == null) {
			return null;
		}
		UserLoginInfo userLoginInfo = getUserLoginInfo();
		if (userLoginInfo == null) {
			ToastUtil.showShort(R.string.err_invaildatesession);
			BaseActivityUtil.startActivity(context, LoginActivity.class, false);
		}
		return userLoginInfo;
	}

	/**
	 * 获取用户登录信息
	 * 
	 * @return
	 */
	public UserLoginInfo getUserLoginInfo() {
		String userinfoStr = SharedPreferencesUtil.getInstance().readString(
				KEY_USERINFO, null);
		UserLoginInfo userLoginInfo;
		try {
			// Gson returns null for a null string, so an absent key yields no user; malformed JSON
			// is caught and also yields null.
			userLoginInfo = gson.fromJson(userinfoStr,
					new TypeToken<UserLoginInfo>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			userLoginInfo = null;
		}
		return userLoginInfo;
	}

	/**
	 * 获取用户sessionId, 无登录信息自动去登录页
	 * 
	 * @param from
	 * @return
	 */
	public String getUserSessionId(Activity from) {
		// Inherits the login redirect; returns null for a null activity or when no login is
		// stored.
		UserLoginInfo user = getUserLoginInfoNeedLogin(from);
		return user == null ? null : user.sessionid;
	}
}
