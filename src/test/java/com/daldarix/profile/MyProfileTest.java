/*
 * Tests the "me" tab of the main screen: header fields and sub-tabs, the nickname edit dialog, a
 * head photo from the camera, info fields chosen from popups and a date picker, and region pickers
 * whose names come from wtb.db. openMe seeds the profile on the backend, starts MainActivity into
 * mMain and waits until the header shows the nickname. tab clicks a tab button, runs the main
 * looper and returns the fragment with the given tag. find walks a view tree collecting views of
 * one class, so tests can reach dialog widgets without ids, and clickOk clicks every view in a
 * dialog whose text is 确定.
 */
package com.daldarix.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daldarix.R;
import com.daldarix.WtbTestBase;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.nearby.TakePhotoActivity;
import com.daldarix.ui.profile.MineFragment;
import com.daldarix.ui.profile.MineInfoFragment;
import com.daldarix.ui.profile.MineMoodlistFragment;
import com.easemob.chat.EMChatManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

/** 我的资料页：头部、昵称、头像、资料字段 */
public class MyProfileTest extends WtbTestBase {
	/**
	 * Set by openMe; the photo and info tests use it to reach results and resources.
	 */
	private MainActivity mMain;

	/** 服务器上设好资料，打开主界面并点“我” */
	private MineFragment openMe(UserLoginInfo u, String profile) {
		// parseString accepts the lenient JSON the tests pass: unquoted keys and single-quoted
		// strings.
		call("/profile/update", u, JsonParser.parseString(profile).getAsJsonObject());
		mMain = start(MainActivity.class, null);
		MineFragment f = (MineFragment) tab(mMain.getWindow().getDecorView(), R.id.rb_maintab_mine,
				mMain.getSupportFragmentManager(), "3");
		// The seeded profile must contain a nickname, or this lookup fails.
		String name = profile(u).get("nickname").getAsString();
		waitFor(() -> text(f.getView(), R.id.profile_tv_name).equals(name));
		return f;
	}

	/** 点一个页签，返回显示出来的页面 */
	private static Fragment tab(View root, int id, android.support.v4.app.FragmentManager fm, String tag) {
		root.findViewById(id).performClick();
		// Runs the tasks queued on the main looper, so the fragment transaction started by the
		// click has completed before visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fm.findFragmentByTag(tag).isVisible());
		return fm.findFragmentByTag(tag);
	}

	private JsonObject profile(UserLoginInfo u) {
		return call("/profile/get", u, new JsonObject()).getAsJsonObject("data");
	}

	private static String age(int y, int m, int d) {
		// Gives the whole years between the birth date and today, the same way the header is
		// expected to show age.
		return Period.between(LocalDate.of(y, m, d), LocalDate.now()).getYears() + "岁";
	}

	/** root 之下某类的所有 View */
	@SuppressWarnings("unchecked")
	private static <T extends View> List<T> find(View root, Class<T> cls, List<T> out) {
		if (cls.isInstance(root)) {
			out.add((T) root);
		}
		// Depth-first, parent before children; the loop condition also skips views that are not
		// ViewGroups.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			find(((ViewGroup) root).getChildAt(i), cls, out);
		}
		return out;
	}

	private static <T extends View> List<T> find(Dialog d, Class<T> cls) {
		return find(d.getWindow().getDecorView(), cls, new ArrayList<T>());
	}

	private static void clickOk(Dialog d) {
		for (TextView tv : find(d, TextView.class)) {
			// Every matching view gets clicked, not only the first.
			if (tv.getText().toString().equals("确定")) {
				tv.performClick();
			}
		}
	}

	@Test
	public void headerShowsMyProfileAndSubTabsSwitch() {
		// birth is yyyymmdd; gender 1 is expected to show ♂ and constell 5 to show 处女座.
		MineFragment f = openMe(login(), "{nickname:'阿明',gender:1,birth:19900615,constell:5,tbb:42}");
		View v = f.getView();
		assertEquals("♂ " + age(1990, 6, 15) + " 处女座 42", text(v, R.id.profile_iv_sex) + " "
				+ text(v, R.id.profile_tv_age) + " " + text(v, R.id.profile_tv_col) + " " + text(v, R.id.profile_tv_tbb));

		assertTrue(tab(v, R.id.profile_rb_info, f.getChildFragmentManager(), "1") instanceof MineInfoFragment);
		assertTrue(tab(v, R.id.profile_rb_moodlist, f.getChildFragmentManager(), "2") instanceof MineMoodlistFragment);
		tab(v, R.id.profile_rb_frank, f.getChildFragmentManager(), "0");
		// Going back to tab "0" must hide the mood-list fragment shown just before.
		assertFalse(f.getChildFragmentManager().findFragmentByTag("2").isVisible());
	}

	@Test
	public void editNicknameSavesToServerLoginAndIm() throws Exception {
		UserLoginInfo u = login();
		MineFragment f = openMe(u, "{nickname:'旧名'}");
		f.getView().findViewById(R.id.profile_tv_name).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The first EditText in the dialog, prefilled with the current nickname.
		EditText et = find(d, EditText.class).get(0);
		assertEquals("旧名", et.getText().toString());
		et.setText("新名字");
		clickOk(d);
		waitFor(() -> text(f.getView(), R.id.profile_tv_name).equals("新名字"));
		assertEquals("新名字", profile(u).get("nickname").getAsString());
		assertEquals("新名字", app().getUserLoginInfo().nickname);
		// Reflection reads EMChatManager's private mNick to check that the IM nickname changed as
		// well.
		java.lang.reflect.Field nick = EMChatManager.class.getDeclaredField("mNick");
		nick.setAccessible(true);
		assertEquals("新名字", nick.get(EMChatManager.getInstance()));
	}

	@Test
	public void headPhotoFromCameraIsUploadedAndShown() {
		UserLoginInfo u = login();
		MineFragment f = openMe(u, "{nickname:'拍照'}");
		ImageView head = (ImageView) f.getView().findViewById(R.id.profile_iv_headshot);
		head.performClick();
		// Clicking the headshot starts TakePhotoActivity for a result from mMain.
		Intent toTake = shadowOf(mMain).getNextStartedActivityForResult().intent;
		assertEquals(TakePhotoActivity.class.getName(), toTake.getComponent().getClassName());
		Activity take = Robolectric.buildActivity(TakePhotoActivity.class, toTake).setup().get();
		Intent camera = shadowOf(take).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A 7×7 bitmap; its width later identifies the uploaded photo when it is shown again.
		Bitmap photo = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
		shadowOf(take).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertTrue(take.isFinishing());
		// Forwards the photo screen's result to the main screen, which starts the upload.
		shadowOf(mMain).receiveResult(toTake, shadowOf(take).getResultCode(), shadowOf(take).getResultIntent());

		waitFor(() -> profile(u).has("picid"));
		// 重新读取资料后按新 picid 从文件服务器取回上传的照片
		waitFor(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 7);
	}

	/** 列表字段与生日：打开时显示服务器上的值（地区名查 wtb.db），选择后保存并显示 */
	@Test
	public void infoFieldsShowServerValuesAndSaveChoices() {
		UserLoginInfo u = login();
		MineFragment f = openMe(u, "{nickname:'资料',race:2,car_stat:1,birth:19880808,"
				+ "province_now:1,city_now:1,district_now:2}");
		View v = tab(f.getView(), R.id.profile_rb_info, f.getChildFragmentManager(), "1").getView();
		waitFor(() -> text(v, R.id.profile_info_livein).equals("北京市 市辖区 西城区"));
		String[] race = mMain.getResources().getStringArray(R.array.race);
		String[] car = mMain.getResources().getStringArray(R.array.carstat);
		// race and car_stat are indices into the race and carstat string arrays.
		assertEquals("1988-08-08 " + race[2] + " " + car[1], text(v, R.id.profile_info_birthday) + " "
				+ text(v, R.id.profile_info_national) + " " + text(v, R.id.profile_info_buycar));

		// Each pair is a field view and the list position to pick. The saved values are 3, 170, 2
		// and 7: height saves 170 for position 20, while the others save the position itself.
		int[][] picks = { { R.id.profile_info_education, 3 }, { R.id.profile_info_tall, 20 },
				{ R.id.profile_info_smoking, 2 }, { R.id.profile_info_constellation, 7 } };
		for (int[] pick : picks) {
			v.findViewById(pick[0]).performClick();
			PopupWindow pw = shadowOf(app()).getLatestPopupWindow();
			ListView lv = (ListView) pw.getContentView();
			// The expected label is read from the adapter before the click.
			String shown = lv.getAdapter().getItem(pick[1]).toString();
			lv.performItemClick(null, pick[1], pick[1]);
			waitFor(() -> text(v, pick[0]).equals(shown));
			assertFalse(pw.isShowing());
		}
		JsonObject p = profile(u);
		assertEquals("3 170 2 7", p.get("education") + " " + p.get("height") + " " + p.get("smoke_stat") + " "
				+ p.get("constell"));
		String col = mMain.getResources().getStringArray(R.array.constell)[7];
		// Picking constellation 7 must also update the header.
		waitFor(() -> text(f.getView(), R.id.profile_tv_col).equals(col));

		v.findViewById(R.id.profile_info_birthday).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so (1995, 4, 7) is 7 May 1995, saved as 19950507.
		find(d, DatePicker.class).get(0).updateDate(1995, 4, 7);
		clickOk(d);
		waitFor(() -> text(v, R.id.profile_info_birthday).equals("1995-05-07"));
		assertEquals(19950507, profile(u).get("birth").getAsInt());
		waitFor(() -> text(f.getView(), R.id.profile_tv_age).equals(age(1995, 5, 7)));

		// 资料还没回来就离开了：回来的资料不再填
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, null).setup();
		MineFragment f2 = (MineFragment) tab(c.get().getWindow().getDecorView(), R.id.rb_maintab_mine,
				c.get().getSupportFragmentManager(), "3");
		waitFor(() -> text(f2.getView(), R.id.profile_tv_name).equals("资料"));
		// Holds SERVER's monitor while opening the info tab and destroying the activity, so a
		// profile reply that needs that monitor can only arrive after the screen is gone.
		synchronized (SERVER) {
			tab(f2.getView(), R.id.profile_rb_info, f2.getChildFragmentManager(), "1");
			c.pause().stop().destroy();
		}
		// Waits 500 ms for late replies to be delivered; the test only requires that handling them
		// throws nothing.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** 籍贯与现居地：省 -> 市 -> 区，保存三个 id；没选到区时提示 */
	@Test
	public void hometownAndLiveInSaveRegionIdsFromDb() {
		UserLoginInfo u = login();
		MineFragment f = openMe(u, "{nickname:'地区'}");
		View v = tab(f.getView(), R.id.profile_rb_info, f.getChildFragmentManager(), "1").getView();
		// Each row holds the field view, then the province, city and district positions to pick.
		int[][] picks = { { R.id.profile_info_hometown, 1, 1, 1 }, { R.id.profile_info_livein, 2, 0, 0 } };
		String[] shown = { "广东省 深圳市 南山区", "浙江省 杭州市 西湖区" };
		for (int i = 0; i < 2; i++) {
			v.findViewById(picks[i][0]).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			List<ListView> lists = find(d, ListView.class);
			lists.get(0).performItemClick(null, picks[i][1], 0);
			lists.get(1).performItemClick(null, picks[i][2], 0);
			// In the first round, OK is pressed with only two levels chosen; a toast must appear
			// and the dialog must stay open.
			if (i == 0) {
				clickOk(d);
				assertEquals("请选择省、市、区", waitToast());
				assertTrue(d.isShowing());
			}
			lists.get(2).performItemClick(null, picks[i][3], 0);
			clickOk(d);
			// Effectively final copy of i for the lambda.
			int at = i;
			waitFor(() -> text(v, picks[at][0]).equals(shown[at]));
		}
		JsonObject p = profile(u);
		// Hometown and current residence each save three ids from wtb.db.
		assertEquals("2 4 8 3 5 9", p.get("province") + " " + p.get("city") + " " + p.get("district") + " "
				+ p.get("province_now") + " " + p.get("city_now") + " " + p.get("district_now"));
	}
}
