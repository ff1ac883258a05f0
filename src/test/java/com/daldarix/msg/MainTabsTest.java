package com.daldarix.msg;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.daldarix.R;
import com.daldarix.WtbTestBase;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.activity.ActivityListFragment;
import com.daldarix.ui.msg.MessageFragment;
import com.daldarix.ui.nearby.NearyFragment;
import com.daldarix.ui.profile.MineFragment;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainTabsTest extends WtbTestBase {

	@Test
	public void tabsSwitchAndBackTwiceLeaves() {
		login();
		MainActivity main = start(MainActivity.class, null);
		FragmentTabHost host = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		int[] ids = { R.id.rb_maintab_nearby, R.id.rb_maintab_activity, R.id.rb_maintab_message, R.id.rb_maintab_mine };
		Class<?>[] pages = { NearyFragment.class, ActivityListFragment.class, MessageFragment.class, MineFragment.class };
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
			assertTrue(pages[i].isInstance(main.getSupportFragmentManager().findFragmentByTag(String.valueOf(i))));
		}
		main.onBackPressed();
		assertEquals(main.getString(R.string.exit_question), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		idleFor(1600); // 超过1.5秒要重新按两次
		main.onBackPressed();
		assertFalse(main.isFinishing());
		idleFor(1000);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** 像 IM SDK 一样发出新消息的有序广播 */
	private void announce(EMMessage msg) {
		Intent i = new Intent(EMChatManager.getInstance().getNewMessageBroadcastAction());
		i.putExtra("from", msg.getFrom()).putExtra("msgid", msg.getMsgId());
		app().sendOrderedBroadcast(i, null);
		waitFor(() -> true);
	}

	@Test
	public void newMessagesRaiseBadgeUntilChatOpened() {
		EMChatManager.getInstance().getAllConversations().clear();
		login();
		String from = "p" + System.nanoTime();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		TextView badge = (TextView) main.findViewById(R.id.iv_maintab_unread);
		assertNotEquals(View.VISIBLE, badge.getVisibility());
		announce(ChatTest.receive(from, EMMessage.Type.TXT, "嗨"));
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		for (int i = 0; i < 100; i++) {
			ChatTest.receive(from, EMMessage.Type.TXT, "嗨" + i);
		}
		announce(ChatTest.receive(from, EMMessage.Type.TXT, "嗨!"));
		assertEquals("99", badge.getText().toString());

		main.setTab(MainActivity.INDEX_MSG);
		waitFor(() -> true);
		ListView lv = (ListView) main.findViewById(R.id.msg_xlv);
		TextView count = (TextView) lv.getChildAt(0).findViewById(R.id.unread_msg_number);
		assertEquals("102", count.getText().toString());
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		next(main);
		c.pause().resume();
		waitFor(() -> true);
		assertNotEquals(View.VISIBLE, badge.getVisibility());
		assertNotEquals(View.VISIBLE, ((View) lv.getChildAt(0).findViewById(R.id.unread_msg_number)).getVisibility());
	}
}
