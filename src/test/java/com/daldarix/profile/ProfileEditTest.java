/*
 * Tests the signed-in user's own profile tab: the address screen, the four tag lists and the frank
 * (tanbai) text. all and view are static so OtherUserTest can import them. put seeds server state
 * and mine opens the tab and waits for its layout. The test then drives the views, and profile and
 * tags read the server back to prove what was saved, or that nothing was sent.
 */
package com.daldarix.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daldarix.R;
import com.daldarix.WtbTestBase;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.bean.http.ProfileUpdateParams;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.profile.AddressActivity;
import com.google.gson.JsonParser;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ProfileEditTest extends WtbTestBase {

	/**
	 * Collects matches depth first, parent before children, so v itself counts and index 0 is the
	 * first match in layout order; all(hate, Button.class).get(0) is the first button inside the
	 * hate list.
	 */
	static <T extends View> List<T> all(View v, Class<T> cls) {
		List<T> list = new ArrayList<T>();
		if (cls.isInstance(v)) {
			list.add(cls.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			list.addAll(all(((ViewGroup) v).getChildAt(i), cls));
		}
		return list;
	}

	/**
	 * The unchecked cast lets callers assign the result to any View type; a wrong type fails with
	 * ClassCastException at the caller, and an unknown id gives null.
	 */
	@SuppressWarnings("unchecked")
	static <T extends View> T view(Activity a, int id) {
		return (T) a.findViewById(id);
	}

	JsonObject profile(UserLoginInfo u) {
		return call("/profile/get", u, new JsonObject()).getAsJsonObject("data");
	}

	/**
	 * Looks tags up by u's userid with u's session and returns the array as JSON text, such as
	 * ["阳光"].
	 */
	String tags(UserLoginInfo u, int cate) {
		String q = "{cate:" + cate + ",userid:'" + u.userid + "'}";
		return call("/people/tag/fetch", u, JsonParser.parseString(q).getAsJsonObject()).getAsJsonObject("data").get("tags")
				.toString();
	}

	void put(UserLoginInfo u, String path, String json) {
		call(path, u, JsonParser.parseString(json).getAsJsonObject());
	}

	/** 收货人、电话、街道 */
	static void fill(Activity a, String... s) {
		// Only the first three strings are used, so the four-element error cases can carry their
		// expected toast as s[3].
		int[] ids = { R.id.addr_et_reciver, R.id.addr_et_reciverphone, R.id.addr_et_addr };
		for (int i = 0; i < 3; i++) {
			((EditText) a.findViewById(ids[i])).setText(s[i]);
		}
	}

	/** 主界面第四个标签：我的资料 */
	Activity mine() {
		MainActivity a = start(MainActivity.class, new Intent());
		a.setTab(MainActivity.INDEX_MINE);
		waitFor(() -> view(a, R.id.profile_et_frank) != null);
		return a;
	}

	/** 资料页 -> 收货地址：填写、选省市区、保存到服务器后返回 */
	@Test
	public void addressFromInfoPageSaves() {
		UserLoginInfo me = login();
		put(me, "/profile/update", "{realname:'旧名',address:'旧街'}");
		Activity main = mine();
		view(main, R.id.profile_rb_info).performClick();
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("旧名 \n旧街"));
		view(main, R.id.profile_info_address).performClick();
		Activity a = next(main);
		assertEquals("旧名", ((EditText) view(a, R.id.addr_et_reciver)).getText().toString());
		fill(a, "张三", "13800138000", "人民路1号");
		view(a, R.id.addr_tv_city).performClick();
		// The region dialog holds three lists for province, city and district; picking row 0 of
		// each and then the first button gives 北京市 市辖区 东城区, stored on the server as 1, 1, 1.
		View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		for (int i = 0; i < 3; i++) {
			all(dlg, ListView.class).get(i).performItemClick(null, 0, 0);
		}
		all(dlg, Button.class).get(0).performClick();
		view(a, R.id.title_tv_function).performClick();
		waitFor(a::isFinishing);
		assertEquals("北京市 市辖区 东城区", ((TextView) view(a, R.id.addr_tv_city)).getText().toString());
		JsonObject p = profile(me);
		assertEquals("张三 13800138000 人民路1号 1 1 1", p.get("realname").getAsString() + " "
				+ p.get("telephone").getAsString() + " " + p.get("address").getAsString() + " "
				+ p.get("province_now") + " " + p.get("city_now") + " " + p.get("district_now"));
	}

	/** 姓名空、电话错、没选地区、街道空：各自提示，不发请求；没改动直接返回 */
	@Test
	public void addressErrorsSendNothing() {
		UserLoginInfo me = login();
		Intent i = new Intent().putExtra("userinfo", gson.fromJson(profile(me), ProfileUpdateParams.class));
		AddressActivity a = start(AddressActivity.class, i);
		// Each case is name, phone, street and expected toast; a seven-digit phone is rejected,
		// and the last case has every field valid but no region chosen.
		String[][] cases = { { "", "13800138000", "路", "请填写您的真实姓名" },
				{ "张三", "1380013", "路", "请填写正确的联系方式" }, { "张三", "13800138000", "", "请填写街道信息" },
				{ "张三", "13800138000", "路", "请选择省份信息" } };
		for (String[] c : cases) {
			fill(a, c);
			view(a, R.id.title_tv_function).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
		}
		// No case reached the server, so the profile still has no realname.
		assertFalse(profile(me).has("realname"));

		put(me, "/profile/update", "{realname:'李四',telephone:'13900139000',address:'路',province_now:1}");
		// putExtra replaces the userinfo extra with the full saved profile; saving with no change
		// finishes the screen with RESULT_CANCELED.
		a = start(AddressActivity.class, i.putExtra("userinfo", gson.fromJson(profile(me), ProfileUpdateParams.class)));
		view(a, R.id.title_tv_function).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	/** 喜欢：按性别的勾选标签，改动即保存；讨厌/优点：勾选编辑，增删后取消勾选保存；保存失败仍在编辑 */
	@Test
	public void tagsSaveFromGridAndEditLists() {
		UserLoginInfo me = login();
		// Gender 1 makes the liked grid use tags_man, whose first entry is expected to be saved at
		// once as 阳光.
		me.gender = 1;
		app().saveUserLoginInfo(me);
		for (String t : new String[] { "2,tags:['熬夜']", "3,tags:['耐心','细心']", "4,tags:['馋']" }) {
			put(me, "/people/tag/replaceall", "{cate:" + t + "}");
		}
		Activity a = mine();
		View adv = view(a, R.id.profile_ia_advantages), hate = view(a, R.id.profile_ia_hate);
		View dis = view(a, R.id.profile_ia_disadvantages);
		waitFor(() -> texts(adv).equals("耐心 | 细心 | ") && texts(hate).equals("熬夜 | ") && texts(dis).equals("馋 | "));
		CheckBox first = all(view(a, R.id.profile_ctl_liked), CheckBox.class).get(0);
		assertEquals(a.getResources().getStringArray(R.array.tags_man)[0], first.getText().toString());
		first.performClick();
		waitFor(() -> tags(me, 1).equals("[\"阳光\"]"));

		CheckBox cbHate = view(a, R.id.profile_cb_edithate), cbAdv = view(a, R.id.profile_cb_editadvantages);
		// The hate list is edited in a check and uncheck cycle: checking opens edit mode, the
		// first EditText and first Button append 吸烟, and unchecking saves.
		cbHate.performClick();
		all(hate, EditText.class).get(0).setText("吸烟");
		all(hate, Button.class).get(0).performClick();
		cbHate.performClick();
		cbAdv.performClick();
		// In edit mode clicking a tag removes it, so the first advantage, 耐心, is dropped.
		all(adv, TextView.class).get(0).performClick();
		cbAdv.performClick();
		waitFor(() -> tags(me, 2).equals("[\"熬夜\",\"吸烟\"]") && tags(me, 3).equals("[\"细心\"]"));
		waitFor(() -> texts(hate).equals("熬夜 | 吸烟 | ") && texts(adv).equals("细心 | "));

		View liked = view(a, R.id.profile_ia_liked);
		waitFor(() -> texts(liked).equals("阳光 | "));
		CheckBox cbLike = view(a, R.id.profile_cb_editlike);
		cbLike.performClick();
		all(liked, EditText.class).get(0).setText("专一");
		all(liked, Button.class).get(0).performClick();
		cbLike.performClick();
		waitFor(() -> tags(me, 1).equals("[\"阳光\",\"专一\"]"));

		// 保存失败（会话失效）：仍在编辑，服务器不变
		CheckBox cbDis = view(a, R.id.profile_cb_editdisadvantages);
		cbDis.performClick();
		all(dis, EditText.class).get(0).setText("懒");
		all(dis, Button.class).get(0).performClick();
		// Ending the session on the server makes the next save fail; the box is then checked again
		// and labelled 保存, and the list keeps its × marks and its one add button, so editing
		// continues.
		call("/account/logout", me, new JsonObject());
		cbDis.performClick();
		waitFor(cbDis::isChecked);
		assertEquals("保存", cbDis.getText().toString());
		assertTrue(texts(dis).startsWith("馋 × | 懒 × | ") && all(dis, Button.class).size() == 1);
		// me's session is gone, so a fresh user carrying me's userid reads the cate 4 tags, which
		// are still ["馋"].
		UserLoginInfo other = register(newEmail(), "123456");
		other.userid = me.userid;
		assertEquals("[\"馋\"]", tags(other, 4));
	}

	/** 坦白：勾选后可编辑，取消勾选保存到服务器 */
	@Test
	public void tanbaiEditsAndSaves() {
		UserLoginInfo me = login();
		Activity a = mine();
		EditText et = view(a, R.id.profile_et_frank);
		CheckBox cb = view(a, R.id.profile_cb_editfrank);
		// With no tanbai saved, the field shows err_noinfo and stays disabled until the box is
		// checked.
		waitFor(() -> et.getText().toString().equals(a.getString(R.string.err_noinfo)));
		assertFalse(et.isEnabled());
		cb.performClick();
		assertTrue(et.isEnabled());
		et.setText("我很坦白");
		cb.performClick();
		waitFor(() -> !et.isEnabled());
		assertEquals("我很坦白", profile(me).get("tanbai").getAsString());
	}
}
