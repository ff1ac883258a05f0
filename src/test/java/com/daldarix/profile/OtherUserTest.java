/*
 * Tests the read-only profile page that HeHerDetailActivity shows for another user. other
 * registers that user and pushes profile and tag data through the server, and open starts the page
 * with that user's id. follow asks the server, as the viewer, whether the viewer follows that
 * user. Each effect is checked either in the intents the page starts or on the server.
 */
package com.daldarix.profile;

import static com.daldarix.profile.ProfileEditTest.all;
import static com.daldarix.profile.ProfileEditTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.daldarix.R;
import com.daldarix.WtbTestBase;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.ui.msg.chat.ChatActivity;
import com.daldarix.ui.nearby.HeHerDetailActivity;
import com.daldarix.widget.dialog.PopUpListDialog;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class OtherUserTest extends WtbTestBase {

	/**
	 * json holds path and body pairs, so other("/profile/update", "{nickname:'空'}") makes one call
	 * and other() only registers; an odd count fails on the missing body.
	 */
	UserLoginInfo other(String... json) {
		UserLoginInfo he = register(newEmail(), "123456");
		for (int i = 0; i < json.length; i += 2) {
			call(json[i], he, JsonParser.parseString(json[i + 1]).getAsJsonObject());
		}
		return he;
	}

	/** 像附近的心情点头像那样打开 TA 的资料 */
	Activity open(UserLoginInfo he) {
		Intent i = new Intent().putExtra("userid", he.userid).putExtra("nickname", "TA").putExtra("picid", "p1");
		Activity a = start(HeHerDetailActivity.class, i);
		// findViewById gives null until the frank view is attached, so open returns only after the
		// profile layout is in place.
		waitFor(() -> view(a, R.id.profile_et_frank) != null);
		return a;
	}

	String follow(UserLoginInfo me, UserLoginInfo he) {
		return call("/people/follow/check", me, JsonParser.parseString("{userid:'" + he.userid + "'}")
				.getAsJsonObject()).get("data").toString();
	}

	/** TA 的资料、四类标签与坦白只读；喜欢切换关注；私信打开聊天；没坦白时提示 */
	@Test
	public void otherUsersPageShowsProfileLikeAndMessage() {
		// One replace path serves categories 1 to 4; the waits below expect cate 2 in the hate
		// list, 3 in advantages and 4 in disadvantages, each tag followed by " | ".
		String t = "/people/tag/replaceall";
		UserLoginInfo he = other("/profile/update", "{nickname:'阿强',tanbai:'我是阿强'}", t, "{cate:1,tags:['温柔']}",
				t, "{cate:2,tags:['抽烟']}", t, "{cate:3,tags:['勤快']}", t, "{cate:4,tags:['懒']}");
		UserLoginInfo me = login();
		Activity a = open(he);
		TextView frank = view(a, R.id.profile_et_frank);
		waitFor(() -> ((TextView) view(a, R.id.profile_tv_name)).getText().toString().equals("阿强")
				&& frank.getText().toString().equals("我是阿强")
				&& texts(view(a, R.id.profile_ia_hate)).equals("抽烟 | ")
				&& texts(view(a, R.id.profile_ia_advantages)).equals("勤快 | ")
				&& texts(view(a, R.id.profile_ia_disadvantages)).equals("懒 | "));
		assertTrue(!frank.isEnabled() && view(a, R.id.title_tv_back).getVisibility() == View.VISIBLE);
		for (int id : new int[] { R.id.title_tv_order, R.id.title_tv_setting, R.id.profile_cb_edithate }) {
			assertEquals(View.GONE, view(a, id).getVisibility());
		}
		List<CheckBox> grid = all(view(a, R.id.profile_ctl_liked), CheckBox.class);
		// The cate 1 tag is expected as the liked grid's first box, checked but disabled, while
		// the second box stays unchecked.
		assertTrue(grid.get(0).isChecked() && !grid.get(0).isEnabled() && !grid.get(1).isChecked());

		TextView like = view(a, R.id.heherdetail_tv_like);
		view(a, R.id.heherdetail_ll_like).performClick();
		waitFor(() -> like.getText().toString().equals("取消喜欢"));
		assertEquals("{\"isfollowing\":true}", follow(me, he));
		view(a, R.id.heherdetail_ll_like).performClick();
		waitFor(() -> like.getText().toString().equals("喜欢"));
		assertEquals("{\"isfollowing\":false}", follow(me, he));

		view(a, R.id.heherdetail_ll_msg).performClick();
		// Robolectric records started intents instead of launching them, so the chat screen is
		// checked through its intent, whose extra key is "userId".
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(he.userid, chat.getStringExtra("userId"));

		Activity empty = open(other("/profile/update", "{nickname:'空'}"));
		waitFor(() -> ((TextView) view(empty, R.id.profile_et_frank)).getText().toString()
				.equals(a.getString(R.string.err_noinfo)));
	}

	/** 举报：选中的一行带着 TA 的 userid 发到服务器 */
	@Test
	public void reportSendsChosenLine() throws Exception {
		UserLoginInfo he = other();
		UserLoginInfo me = login();
		Activity a = open(he);
		view(a, R.id.heherdetail_ll_report).performClick();
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		// The dialog started for result is not run by Robolectric, so the test starts
		// PopUpListDialog itself with that intent, clicks row 1 of its first list and passes the
		// dialog's result back to the detail page.
		Activity dlg = start(PopUpListDialog.class, req.intent);
		all(dlg.getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, 1, 1);
		shadowOf(a).receiveResult(req.intent, shadowOf(dlg).getResultCode(), shadowOf(dlg).getResultIntent());
		assertEquals("举报已收到，我们会尽快处理", waitToast());
		// mReports is a private field of the test server; the expected text stops before any
		// closing brace, so fields after from still match.
		java.lang.reflect.Field f = SERVER.getClass().getDeclaredField("mReports");
		f.setAccessible(true);
		assertTrue(f.get(SERVER).toString()
				.contains("{\"userid\":\"" + he.userid + "\",\"content\":\"广告骚扰\",\"from\":\"" + me.userid + "\""));
	}
}
