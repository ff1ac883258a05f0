/*
 * Tests the settings list reached from the mine tab: password change, cache clearing, update
 * check, the feedback and about pages, and logout. openSettings clicks the setting button, checks
 * the recorded intent and starts the settings screen with it. It keeps the main activity and that
 * intent in fields so the logout test can hand the settings result back to MainActivity.
 */
package com.daldarix.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daldarix.R;
import com.daldarix.WtbTestBase;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.login.LoginActivity;
import com.daldarix.ui.setting.AboutUsActivity;
import com.daldarix.ui.setting.ResetPwdActivity;
import com.daldarix.ui.setting.SettingListActivity;
import com.daldarix.util.StringUtil;
import com.easemob.chat.EMChatManager;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SettingTest extends WtbTestBase {
	private MainActivity mMain;
	private Intent mSettingIntent;

	/** 登录后从“我的”页的设置按钮打开设置 */
	private SettingListActivity openSettings() {
		mMain = start(MainActivity.class, new Intent());
		mMain.findViewById(R.id.rb_maintab_mine).performClick();
		idleFor(1100); // 附近页延时 1 秒的刷新也在登录时走完
		mMain.findViewById(R.id.title_tv_setting).performClick();
		mSettingIntent = shadowOf(mMain).getNextStartedActivity();
		assertEquals(SettingListActivity.class.getName(), mSettingIntent.getComponent().getClassName());
		return start(SettingListActivity.class, mSettingIntent);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Toasts are reset before each submit, so the latest toast and shownToastCount cover that
	 * submit only; after four invalid forms the count is 1, from the last form alone.
	 */
	private static void type(Activity a, String old, String pwd, String confirm) {
		((EditText) a.findViewById(R.id.resetpwd_et_oldpwd)).setText(old);
		((EditText) a.findViewById(R.id.resetpwd_et_newpwd)).setText(pwd);
		((EditText) a.findViewById(R.id.resetpwd_et_confirm)).setText(confirm);
		ShadowToast.reset();
		click(a, R.id.resetpwd_tv_submit);
	}

	@Test
	public void resetPasswordChangesItOnServer() {
		UserLoginInfo user = login();
		SettingListActivity settings = openSettings();
		click(settings, R.id.settinglist_tv_resetpwd);
		Activity reset = next(settings);
		assertTrue(reset instanceof ResetPwdActivity);
		type(reset, "123456", "654321", "654321");
		assertEquals("密码修改成功", waitToast());
		assertTrue(reset.isFinishing());
		// The new password now logs in with errno 0 and the old one gives errno 1.
		assertEquals(0, loginErrno(user.email, "654321"));
		assertEquals(1, loginErrno(user.email, "123456"));
	}

	@Test
	public void resetPasswordErrorsSendNothing() {
		UserLoginInfo user = login();
		Activity reset = start(ResetPwdActivity.class, new Intent());
		// Each empty field, and then the mismatch, gives its own toast while the server password
		// stays 123456.
		type(reset, "", "654321", "654321");
		assertEquals(reset.getString(R.string.err_enteroldpwd), ShadowToast.getTextOfLatestToast());
		type(reset, "123456", "", "654321");
		assertEquals(reset.getString(R.string.err_enternewpwd), ShadowToast.getTextOfLatestToast());
		type(reset, "123456", "654321", "");
		assertEquals(reset.getString(R.string.err_entercofirmpwd), ShadowToast.getTextOfLatestToast());
		type(reset, "123456", "654321", "654320");
		assertEquals(reset.getString(R.string.err_pwdnotsame), ShadowToast.getTextOfLatestToast());
		// The pause lets any later toast appear before the count is checked.
		idleFor(500);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(0, loginErrno(user.email, "123456"));
		assertFalse(reset.isFinishing());

		// 旧密码错：显示服务器的提示，不返回
		type(reset, "111111", "654321", "654321");
		// A wrong old password passes the local checks, so this toast text comes from the server.
		assertEquals("原密码错误", waitToast());
		assertFalse(reset.isFinishing());
		assertEquals(0, loginErrno(user.email, "123456"));
	}

	@Test
	public void clearCacheEmptiesImageCaches() throws Exception {
		login();
		SettingListActivity settings = openSettings();
		ImageLoader loader = ImageLoader.getInstance();
		loader.getMemoryCache().put("http://x/a.png", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		DiscCacheAware disc = loader.getDiscCache();
		// disc.get gives the cache file for the URL; the test writes three bytes there and
		// registers it, so clearing must both empty the memory cache and delete that file.
		File f = disc.get("http://x/a.png");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		disc.put("http://x/a.png", f);

		click(settings, R.id.settinglist_tv_clearcache);
		assertEquals("缓存已清理", waitToast());
		assertTrue(loader.getMemoryCache().keys().isEmpty());
		assertFalse(f.exists());
	}

	@Test
	public void checkUpdateShowsLatestVersion() {
		login();
		SettingListActivity settings = openSettings();
		String version = StringUtil.getVersion(settings);
		assertEquals("当前版本：" + version, ((TextView) settings.findViewById(R.id.settinglist_tv_update)).getText().toString());
		click(settings, R.id.settinglist_tv_update);
		// The update answer is a toast with a custom view; a hidden cancel view means it offers
		// only a confirm.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		View confirm = ShadowToast.getLatestToast().getView();
		assertEquals("当前为最新版", ((TextView) confirm.findViewById(R.id.tv_confirm_tips)).getText().toString());
		assertEquals(View.GONE, confirm.findViewById(R.id.tv_confirm_cancle).getVisibility());
	}

	@Test
	public void contactUsOpensFeedback() {
		login();
		SettingListActivity settings = openSettings();
		shadowOf(app()).checkActivities(true); // 未声明的界面抛 ActivityNotFoundException
		click(settings, R.id.settinglist_tv_contact);
		Activity feedback = next(settings);
		assertEquals("com.umeng.fb.ConversationActivity", feedback.getClass().getName());
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void aboutUsShowsVersion() {
		login();
		SettingListActivity settings = openSettings();
		click(settings, R.id.settinglist_tv_about);
		Activity about = next(settings);
		assertTrue(about instanceof AboutUsActivity);
		assertTrue(texts(about.getWindow().getDecorView()).contains("版本 " + StringUtil.getVersion(about)));
	}

	@Test
	public void logoutEndsSessionEverywhere() {
		Activity first = launch();
		// Idling 1.5 seconds lets the first screen start its next screen before nextName reads
		// which one it was.
		idleFor(1500);
		nextName(first); // 首次打开去的引导页
		UserLoginInfo user = login();
		// Logging in to EMChatManager first gives logout a current IM user to clear, which the
		// null check below confirms.
		EMChatManager.getInstance().login(user.userid, "123456", new com.easemob.EMCallBack() {
			public void onSuccess() {
			}

			public void onError(int code, String msg) {
			}

			public void onProgress(int progress, String status) {
			}
		});
		SettingListActivity settings = openSettings();
		click(settings, R.id.settinglist_tv_logout);
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertNull(app().getUserLoginInfo());
		assertNull(EMChatManager.getInstance().getCurrentUser());
		// The server session ends as well: profile requests made with the old session answer errno
		// 2.
		waitFor(() -> call("/profile/get", user, new JsonObject()).get("errno").getAsInt() == 2);

		// RESULT_OK from settings makes MainActivity start LoginActivity, and a later launch also
		// goes to login instead of the guide.
		shadowOf(mMain).receiveResult(mSettingIntent, Activity.RESULT_OK, null);
		assertEquals(LoginActivity.class.getName(), nextName(mMain));

		Activity welcome = launch();
		idleFor(1500);
		assertEquals(LoginActivity.class.getName(), nextName(welcome));
	}
}
