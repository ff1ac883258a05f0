/*
 * Robolectric tests that drive the account screens by typing into views and clicking them: the
 * login and register tabs, find-password, the agreement page, splash start-up, session expiry and
 * the standalone register screen. After each action they check the toast shown, the saved login
 * info, the IM user, the next activity started, and backend state read through call. clickToast
 * clears recorded toasts before its click, so waitToast can only return a toast that the click
 * produced. whoIs asks the backend which user owns a session id. Each test registers fresh
 * addresses from newEmail, so accounts made by different tests don't collide.
 */
package com.daldarix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.daldarix.R;
import com.daldarix.WtbTestBase;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.login.FindPWDActivity;
import com.daldarix.ui.login.LoginActivity;
import com.daldarix.ui.login.RegisterActivity;
import com.daldarix.ui.nearby.NearByDetailActivity;
import com.daldarix.ui.setting.AgreeActivity;
import com.daldarix.ui.setting.ResetPwdActivity;
import com.daldarix.ui.start.SplashActivity;
import com.easemob.chat.EMChatManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends WtbTestBase {

	/** 点击后等出现的新 toast */
	private static String clickToast(Activity a, int id) {
		// ShadowToast.reset drops the toasts Robolectric has recorded so far; without it, a toast
		// from an earlier step could be returned as if this click had produced it.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		return waitToast();
	}

	/** 后台替身上该会话所属的用户 */
	private String whoIs(String sid) {
		JsonObject body = new JsonObject();
		body.addProperty("sessionid", sid);
		// Reads data.userid from the /profile/get answer; if the backend leaves out data or
		// userid, this line throws, so an unknown session fails the test here.
		return call("/profile/get", body).getAsJsonObject("data").get("userid").getAsString();
	}

	private Activity loginScreen() {
		return start(LoginActivity.class, new Intent());
	}

	/** 注册页：注册后存下登录信息、登录 IM、进主界面 */
	@Test
	public void registerSavesLoginAndOpensMain() {
		String email = newEmail();
		Activity login = loginOnScreen(email, "abc123", true);

		UserLoginInfo user = app().getUserLoginInfo();
		assertEquals(email, user.email);
		assertEquals(user.userid, EMChatManager.getInstance().getCurrentUser());
		// Logging in with the same email and password gives errno 0, while registerErrors expects
		// 1 for an unknown account, so the password the screen registered is the one a later login
		// sends.
		assertEquals(0, loginErrno(email, "abc123"));
		assertTrue(next(login) instanceof MainActivity);
	}

	/** 注册的错误：不发请求的三种，以及邮箱已注册 */
	@Test
	public void registerErrors() {
		// This throwaway registration records the current uid. The second throwaway registration
		// below must get exactly before + 1, which proves that none of the three rejected clicks
		// in between reached the server.
		int before = register(newEmail(), "x").uid;
		Activity login = loginScreen();
		// Switches the login screen to its register tab so the register fields and button are the
		// ones in use.
		login.findViewById(R.id.login_rb_register).performClick();
		type(login, R.id.login_et_rpwd, "abc123");
		type(login, R.id.login_et_confirmpwd, "abc123");
		// Both passwords match and the email is empty, so only the empty-email check can produce
		// this toast.
		assertEquals(login.getString(R.string.err_enteremail), clickToast(login, R.id.login_tv_register));
		type(login, R.id.login_et_remail, "not-an-email");
		assertEquals(login.getString(R.string.err_erremail), clickToast(login, R.id.login_tv_register));
		String email = newEmail();
		type(login, R.id.login_et_remail, email);
		// The email is now valid but the confirm field differs (abc124 vs abc123), so the mismatch
		// check is the only one that can fire.
		type(login, R.id.login_et_confirmpwd, "abc124");
		assertEquals(login.getString(R.string.err_pwdnotsame), clickToast(login, R.id.login_tv_register));
		// 以上都没有在服务器上建账号
		assertEquals(before + 1, register(newEmail(), "x").uid);
		// errno 1 for this email shows that no account was created under it either.
		assertEquals(1, loginErrno(email, "abc123"));

		// Registers the same email on the backend directly, so the next on-screen registration
		// hits a duplicate and shows the server's message.
		register(email, "other");
		// Restores the matching confirm password so the duplicate email is the only possible cause
		// of failure.
		type(login, R.id.login_et_confirmpwd, "abc123");
		assertEquals("该邮箱已被注册", clickToast(login, R.id.login_tv_register));
		// A failed registration leaves the screen open and saves nothing locally.
		assertFalse(login.isFinishing());
		assertNull(app().getUserLoginInfo());
	}

	/** 登录：密码错误显示服务器的提示并留在原页，正确后进主界面 */
	@Test
	public void loginWrongThenRightPassword() {
		String email = newEmail();
		register(email, "secret1");
		Activity login = loginScreen();
		type(login, R.id.login_et_email, email);
		type(login, R.id.login_et_pwd, "wrong");
		assertEquals("邮箱或密码错误", clickToast(login, R.id.login_tv_login));
		assertFalse(login.isFinishing());
		assertNull(app().getUserLoginInfo());

		type(login, R.id.login_et_pwd, "secret1");
		login.findViewById(R.id.login_tv_login).performClick();
		// Login completes asynchronously after the request returns; waiting for finish keeps the
		// test from reading login info before it is saved.
		waitFor(login::isFinishing);
		UserLoginInfo user = app().getUserLoginInfo();
		assertEquals(email, user.email);
		assertEquals(user.userid, EMChatManager.getInstance().getCurrentUser());
		// The saved session id must be live on the backend and must belong to the saved user.
		assertEquals(user.userid, whoIs(user.sessionid));
		assertTrue(next(login) instanceof MainActivity);
	}

	/** 找回密码：未注册的邮箱显示服务器的提示；已注册的重置密码并返回 */
	@Test
	public void findPassword() {
		Activity login = loginScreen();
		// On the login screen the title's function button opens find-password.
		login.findViewById(R.id.title_tv_function).performClick();
		Activity find = next(login);
		assertTrue(find instanceof FindPWDActivity);
		// A fresh, never-registered address, so the server answers that it is unknown.
		type(find, R.id.findpwd_et_email, newEmail());
		assertEquals("该邮箱尚未注册", clickToast(find, R.id.findpwd_tv));
		assertFalse(find.isFinishing());

		String email = newEmail();
		register(email, "old123");
		type(find, R.id.findpwd_et_email, email);
		assertEquals("密码已重置，请登录你所输入的邮箱中取回密码！", clickToast(find, R.id.findpwd_tv));
		assertTrue(find.isFinishing());
		// After the reset the old password no longer logs in (errno 1).
		assertEquals(1, loginErrno(email, "old123"));
	}

	/** 用户协议：登录页的链接打开协议页，加载 assets 里的协议 */
	@Test
	public void agreementLink() throws Exception {
		Activity login = loginScreen();
		login.findViewById(R.id.login_tv_agreement).performClick();
		Activity agree = next(login);
		assertTrue(agree instanceof AgreeActivity);
		WebView wv = (WebView) agree.findViewById(R.id.agree_wv);
		// The shadow records the URL passed to loadUrl; the next line checks that the asset
		// actually exists and is not empty.
		assertEquals("file:///android_asset/agreement.html", shadowOf(wv).getLastLoadedUrl());
		assertTrue(agree.getAssets().open("agreement.html").available() > 0);
	}

	/** 启动：引导页最后一页“进入”（或再往后拖）到登录页，已登录时到主界面；已登录时欢迎页进主界面 */
	@Test
	public void splashEnterAndLoggedInStart() {
		// launchAfterDelay idles for 1.5 s so the welcome screen has started its successor. No one
		// is logged in yet, so that successor is the splash guide.
		Activity splash = next(launchAfterDelay());
		assertTrue(splash instanceof SplashActivity);
		lastPage(splash).findViewById(R.id.lastwel_bt_enter).performClick();
		// nextName gives the class name of the next started activity, and null when nothing more
		// was started, as the drag check at the end relies on.
		assertEquals(LoginActivity.class.getName(), nextName(splash));

		// Once logged in, both the launch path and the guide's enter button route to the main
		// screen instead of login.
		login();
		assertTrue(next(launchAfterDelay()) instanceof MainActivity);
		Activity again = start(SplashActivity.class, new Intent());
		lastPage(again).findViewById(R.id.lastwel_bt_enter).performClick();
		assertEquals(MainActivity.class.getName(), nextName(again));

		// 在最后一页一直往后拖：只打开一次
		Activity drag = start(SplashActivity.class, new Intent());
		ViewPager vp = lastPage(drag);
		// Builds 11 touch events: i=0 is DOWN at x=300, i=1..9 are MOVE, and i=10 is UP at x=50. x
		// falls 25 px per step, a leftward swipe past the last page, with event times 0..10 ms.
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			vp.dispatchTouchEvent(MotionEvent.obtain(0, i, action, 300 - 25 * i, 100, 0));
		}
		// The over-drag opens the main screen once; the null that follows shows no second start.
		assertEquals(MainActivity.class.getName(), nextName(drag));
		assertNull(nextName(drag));
	}

	/** 翻到引导页的最后一页 */
	private static ViewPager lastPage(Activity splash) {
		ViewPager vp = (ViewPager) splash.findViewById(R.id.splash_vp);
		// Jumps without animation to index count-1. The enter button lives on that page's view,
		// which the adapter creates later, hence the wait that follows.
		vp.setCurrentItem(vp.getAdapter().getCount() - 1, false);
		waitFor(() -> splash.findViewById(R.id.lastwel_bt_enter) != null);
		return vp;
	}

	private static Activity launchAfterDelay() {
		Activity welcome = launch();
		idleFor(1500);
		return welcome;
	}

	/** 会话失效：服务器不认的会话，提交时清除登录、提示并去登录页 */
	@Test
	public void expiredSessionGoesToLogin() {
		UserLoginInfo user = login();
		// Logs the session out on the backend only, so the app still holds login info that the
		// server now rejects.
		call("/account/logout", user, new JsonObject());
		Activity reset = start(ResetPwdActivity.class, new Intent());
		type(reset, R.id.resetpwd_et_oldpwd, "123456");
		type(reset, R.id.resetpwd_et_newpwd, "654321");
		type(reset, R.id.resetpwd_et_confirm, "654321");
		// The form is filled validly so the submit reaches the server, and the failure can only
		// come from the session.
		assertEquals(reset.getString(R.string.err_invaildatesession), clickToast(reset, R.id.resetpwd_tv_submit));
		assertNull(app().getUserLoginInfo());
		assertEquals(LoginActivity.class.getName(), nextName(reset));

		// 没有登录信息时打开要会话的界面：提示并去登录页
		ShadowToast.reset();
		// Login info was just cleared, so the detail screen, given a feeling id to show, must
		// redirect to login as soon as it starts.
		Activity detail = start(NearByDetailActivity.class, new Intent().putExtra("feelingid", "f1"));
		assertEquals(reset.getString(R.string.err_invaildatesession), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), nextName(detail));
	}

	/** 独立的注册页：注册成功返回 RESULT_OK，带 email 和 sid */
	@Test
	public void registerActivityReturnsResult() {
		Activity reg = start(RegisterActivity.class, new Intent());
		String email = newEmail();
		type(reg, R.id.register_et_email, email);
		type(reg, R.id.register_et_pwd, "abc123");
		type(reg, R.id.register_et_confirmpwd, "abc123");
		reg.findViewById(R.id.register_tv_register).performClick();
		waitFor(reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		Intent data = shadowOf(reg).getResultIntent();
		assertEquals(email, data.getStringExtra("email"));
		// The returned sid must belong to a real user on the backend, and logging in with the
		// typed password must succeed.
		assertTrue(whoIs(data.getStringExtra("sid")).length() > 0);
		assertEquals(0, loginErrno(email, "abc123")); // 与登录页一样存 MD5
	}
}
