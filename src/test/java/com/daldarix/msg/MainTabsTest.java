package com.daldarix.msg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.daldarix.R;
import com.daldarix.WtbTestBase;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.activity.ActivityListFragment;
import com.daldarix.ui.msg.MessageFragment;
import com.daldarix.ui.nearby.HeHerDetailActivity;
import com.daldarix.ui.nearby.NearyFragment;
import com.daldarix.ui.profile.MineFragment;
import com.daldarix.ui.setting.SettingListActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/**
 * Main tab switching, double-back to exit, and unread badges across two users.
 */
public class MainTabsTest extends WtbTestBase {

	@Test
	public void tabsSwitchAndBackTwiceLeaves() {
		login();
		MainActivity main = start(MainActivity.class, null);
		FragmentTabHost host = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		int[] ids = { R.id.rb_maintab_nearby, R.id.rb_maintab_activity, R.id.rb_maintab_message, R.id.rb_maintab_mine };
		Class<?>[] pages = { NearyFragment.class, ActivityListFragment.class, MessageFragment.class, MineFragment.class };
		// The first four steps use button clicks and the last four use setTab. Together they visit
		// every tab by both means, including non-adjacent jumps.
		int[] order = { 1, 2, 3, 0, 2, 3, 1, 0 };
		for (int n = 0; n < order.length; n++) {
			int i = order[n];
			if (n < 4) {
				main.findViewById(ids[i]).performClick();
			} else {
				main.setTab(i);
			}
			waitFor(() -> true);
			assertEquals(i, host.getCurrentTab());
			assertTrue(((RadioButton) main.findViewById(ids[i])).isChecked());
			// 选中的标签底色与其余不同
			assertNotEquals(tabColor(main.findViewById(ids[i])), tabColor(main.findViewById(ids[(i + 1) % 4])));
			// Each tab's fragment is tagged with its index as a string.
			assertTrue(pages[i].isInstance(main.getSupportFragmentManager().findFragmentByTag(String.valueOf(i))));
		}
		main.onBackPressed();
		assertEquals(main.getString(R.string.exit_question), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// 1600 ms exceeds the 1.5 s window, so the next press counts as a first press again.
		idleFor(1600); // 超过1.5秒要重新按两次
		main.onBackPressed();
		assertFalse(main.isFinishing());
		// 1000 ms is inside the window, so this second press exits.
		idleFor(1000);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** A 在 B 的主页私信两条后登出；B 在登录页登录后收到：角标、会话列表、聊天页 */
	@Test
	public void messagesReachTheOtherUserAfterLogin() {
		String bEmail = newEmail();
		UserLoginInfo b = register(bEmail, "123456");
		loginOnScreen(newEmail(), "123456", true);
		UserLoginInfo a = app().getUserLoginInfo();
		call("/profile/update", a, json("nickname", "小A"));
		HeHerDetailActivity page = start(HeHerDetailActivity.class, new Intent().putExtra("userid", b.userid));
		page.findViewById(R.id.heherdetail_ll_msg).performClick();
		Activity chat = next(page);
		for (String t : new String[] { "在吗", "晚上见" }) {
			type(chat, R.id.chat_et_content, t);
			chat.findViewById(R.id.chat_tv_send).performClick();
		}
		// Logs A out so that B can log in on the same app.
		start(SettingListActivity.class, new Intent()).findViewById(R.id.settinglist_tv_logout).performClick();

		Activity login = loginOnScreen(bEmail, "123456", false);
		// Built from the intent the login screen started, so the main screen gets the same extras
		// as a real launch.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		MainActivity main = c.get();
		waitFor(() -> true);
		TextView badge = (TextView) main.findViewById(R.id.iv_maintab_unread);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());
		// 两条都以有序广播投递给了 B
		long delivered = shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> EMChatManager.getInstance().getNewMessageBroadcastAction().equals(i.getAction())
						&& a.userid.equals(i.getStringExtra("from"))
						&& EMChatManager.getInstance().getMessage(i.getStringExtra("msgid")) != null)
				.count();
		assertEquals(2, delivered);
		// Only the conversation with A exists, so nothing from A's session survived the logout.
		assertEquals(Set.of(a.userid), EMChatManager.getInstance().getAllConversations().keySet());

		main.setTab(MainActivity.INDEX_MSG);
		waitFor(() -> true);
		ListView lv = (ListView) main.findViewById(R.id.msg_xlv);
		waitFor(() -> texts(lv).contains("小A"));
		// The newest message sits on the right; 2 is the unread count.
		assertTrue(texts(lv.getChildAt(0)).endsWith(" | 晚上见 | 2 | "));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Activity bChat = next(main);
		assertTrue(texts(bChat.findViewById(R.id.chat_lv_msg)).startsWith("在吗 | 晚上见 | "));
		// Resuming refreshes the badge after the chat was read.
		c.pause().resume();
		waitFor(() -> true);
		assertNotEquals(View.VISIBLE, badge.getVisibility());
		assertNotEquals(View.VISIBLE, ((View) lv.getChildAt(0).findViewById(R.id.unread_msg_number)).getVisibility());

		// 未读超过 99 显示 99
		for (int i = 0; i < 100; i++) {
			ChatTest.receive(a.userid, EMMessage.Type.TXT, "嗨" + i);
		}
		c.pause().resume();
		assertEquals("99", badge.getText().toString());
	}

	private static int tabColor(View tab) {
		return ((GradientDrawable) tab.getBackground().getCurrent()).getColor().getDefaultColor();
	}
}
