/*
 * Shared base for Robolectric tests. A static initializer starts one server on PORT that every
 * subclass shares. Helpers send JSON POSTs to it to create accounts and check results, and drive
 * the app's activities, main looper and toasts. Typical order: register or login to prepare a
 * user, start or launch a screen, then waitFor or idleFor to let asynchronous callbacks finish
 * before asserting.
 */
package com.daldarix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.ui.WTBApplication;
import com.daldarix.ui.login.LoginActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * 测试共用：后台替身服务、登录、等待回调
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WtbTestBase {
	/**
	 * Uses the system property wtb.port if set; Integer.getInteger falls back to 19000 when it is
	 * missing or not a number.
	 */
	protected static final int PORT = Integer.getInteger("wtb.port", 19000);
	/**
	 * Static, so the server starts once when this class loads and is shared by all tests in the
	 * JVM.
	 */
	protected static final StandInServer SERVER = StandInServer.start(PORT);
	/**
	 * The counter keeps generated emails unique even if two nanoTime readings are equal.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	protected final Gson gson = new Gson();

	protected WTBApplication app() {
		return (WTBApplication) RuntimeEnvironment.getApplication();
	}

	/** 主线程空转，直到条件成立（最多 10 秒） */
	protected static void waitFor(BooleanSupplier cond) {
		// This counts real wall-clock time, not looper time. Each pass drains the main looper so
		// posted callbacks run, then sleeps 20ms so background threads can progress. The final
		// idle runs anything posted just as the condition became true.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			assertTrue("等待超时", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 让主线程的定时任务走过 ms 毫秒 */
	protected static void idleFor(long ms) {
		// Moves the looper's clock forward and runs tasks due within the window, without sleeping
		// in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** 等待一个 toast 出现 */
	protected static String waitToast() {
		// Matches any latest toast, so callers reset ShadowToast first; otherwise an earlier toast
		// ends the wait at once.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** 在界面的输入框里填字 */
	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** 某个 TextView 的文字 */
	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** 由键值对组成的请求体 */
	protected JsonObject json(Object... kv) {
		JsonObject o = new JsonObject();
		// Arguments are read as key/value pairs, and each key must be a String. Example:
		// json("email", "a", "n", 1) gives {"email":"a","n":1}. An odd count throws on the last
		// key.
		for (int i = 0; i < kv.length; i += 2) {
			o.add((String) kv[i], gson.toJsonTree(kv[i + 1]));
		}
		return o;
	}

	/** 后台替身上用该邮箱密码登录的结果码 */
	protected int loginErrno(String email, String pwd) {
		// The password is hashed with the same getMD5 as register, so callers pass it in plain
		// text.
		return call("/account/login", json("email", email, "password", com.daldarix.util.StringUtil.getMD5(pwd)))
				.get("errno").getAsInt();
	}

	/** 一个新的邮箱 */
	protected static String newEmail() {
		// Produces addresses of the form "u<nanoTime>_<seq>@test.com".
		return "u" + System.nanoTime() + "_" + SEQ.incrementAndGet() + "@test.com";
	}

	/** 直接调用后台替身（准备数据和核对结果用） */
	protected JsonObject call(String path, Object body) {
		try {
			// Every request is a POST with a JSON body, and the reply is parsed as one JSON
			// object. An error status makes getInputStream throw; that and any other failure is
			// rethrown unchecked and fails the test.
			HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + PORT + path).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream is = c.getInputStream()) {
				return JsonParser.parseString(new String(is.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 用会话调用后台替身 */
	protected JsonObject call(String path, UserLoginInfo user, JsonObject body) {
		// This adds sessionid to the caller's body object itself.
		body.addProperty("sessionid", user.sessionid);
		return call(path, body);
	}

	/** 在后台替身注册一个用户（密码与应用一样用 MD5） */
	protected UserLoginInfo register(String email, String pwd) {
		JsonObject body = new JsonObject();
		body.addProperty("email", email);
		body.addProperty("password", com.daldarix.util.StringUtil.getMD5(pwd));
		JsonObject ret = call("/account/register", body);
		// The data field is mapped to UserLoginInfo; email is then set from the argument,
		// overwriting anything parsed.
		UserLoginInfo user = gson.fromJson(ret.get("data"), UserLoginInfo.class);
		user.email = email;
		return user;
	}

	/** 注册并存为应用的登录信息 */
	protected UserLoginInfo login() {
		// Every account made this way uses the password "123456". Saving it in the app makes later
		// screens start as logged in.
		UserLoginInfo user = register(newEmail(), "123456");
		app().saveUserLoginInfo(user);
		return user;
	}

	/** 在登录页登录（或在它的注册页注册），等它结束，返回登录页 */
	protected static Activity loginOnScreen(String email, String pwd, boolean register) {
		// register switches to the registration tab and fills the confirmation field with the same
		// password. The call returns only after the screen finishes, so a rejected login fails
		// through waitFor's timeout.
		Activity login = start(LoginActivity.class, new Intent());
		if (register) {
			login.findViewById(R.id.login_rb_register).performClick();
			type(login, R.id.login_et_remail, email);
			type(login, R.id.login_et_rpwd, pwd);
			type(login, R.id.login_et_confirmpwd, pwd);
			login.findViewById(R.id.login_tv_register).performClick();
		} else {
			type(login, R.id.login_et_email, email);
			type(login, R.id.login_et_pwd, pwd);
			login.findViewById(R.id.login_tv_login).performClick();
		}
		waitFor(login::isFinishing);
		return login;
	}

	/** 像桌面一样从 MAIN/LAUNCHER 启动 */
	protected static Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher activity is resolved from the manifest, so tests follow whatever activity
		// is declared there.
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		return start(ri.activityInfo.name, main);
	}

	/** 启动一个界面（按类名） */
	@SuppressWarnings("unchecked")
	protected static Activity start(String className, Intent intent) {
		try {
			// setup drives the activity through create, start and resume so its views exist on
			// return.
			return Robolectric.buildActivity((Class<Activity>) Class.forName(className), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** 把 from 启动的下一个界面真正打开 */
	protected static Activity next(Activity from) {
		// getNextStartedActivity consumes the queued intent, so calling it again returns the
		// following one or null.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertTrue("没有启动新界面", i != null);
		return start(i.getComponent().getClassName(), i);
	}

	/** from 启动的下一个界面的类名 */
	protected static String nextName(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// Like next, this consumes the intent, but it returns null instead of failing.
		return i == null ? null : i.getComponent().getClassName();
	}

	/** 界面上所有可见的文字 */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// A view that is not VISIBLE contributes nothing, and neither do its children.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Each non-empty text is followed by " | " in depth-first order. For example, a button
		// labelled "返回" gives "返回 | ".
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
