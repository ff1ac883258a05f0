/*
 * Tests the chat screen opened from a user's detail page and the conversation list tab of the main
 * screen. Messages are not sent by another client; they are injected straight into the IM SDK's
 * local conversations. receive builds a received message of a given type, stores it under the
 * sender's conversation and sleeps 3 ms so message times, and therefore list order, differ. friend
 * registers a second user with a nickname and picture id on the backend so rows can show them.
 * Checks go through rendered text (texts), unread and message counts, and the intents each screen
 * starts.
 */
package com.daldarix.msg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.daldarix.R;
import com.daldarix.WtbTestBase;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.msg.chat.ChatActivity;
import com.daldarix.ui.msg.order.GiftChooesActivity;
import com.daldarix.ui.nearby.HeHerDetailActivity;
import com.daldarix.util.http.UrlsUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatTest extends WtbTestBase {

	/** 收到一条消息（像 IM SDK 一样存入会话） */
	static EMMessage receive(String from, EMMessage.Type type, String text) {
		EMMessage msg = EMMessage.createReceiveMessage(type);
		msg.setFrom(from);
		// Only TXT and IMAGE get a body. The other types are stored without one, and the list test
		// relies on that to check the per-type placeholders.
		if (type == EMMessage.Type.TXT) {
			msg.addBody(new TextMessageBody(text));
		} else if (type == EMMessage.Type.IMAGE) {
			msg.addBody(new ImageMessageBody(text));
		}
		msg.setReceipt("me");
		// Conversations are keyed by sender id, so each distinct from value creates or extends its
		// own conversation.
		EMChatManager.getInstance().getConversation(from).addMessage(msg);
		try {
			Thread.sleep(3); // 消息时间各不相同
		} catch (InterruptedException e) {
		}
		return msg;
	}

	/** 注册一个有昵称和头像的用户 */
	private UserLoginInfo friend(String nick) {
		UserLoginInfo friend = register(newEmail(), "123456");
		JsonObject p = new JsonObject();
		p.addProperty("nickname", nick);
		// A picid derived from the userid gives a predictable value, later compared with the
		// headshot URL and the chat intent's pickid extra.
		p.addProperty("picid", "pic" + friend.userid);
		call("/profile/update", friend, p);
		return friend;
	}

	@Test
	public void chatFromUserPageShowsSendsAndOpensGift() {
		login();
		UserLoginInfo friend = friend("小红");
		// The message arrives before the chat opens, so the chat must list it and mark it read
		// (unread count 0).
		receive(friend.userid, EMMessage.Type.TXT, "在吗");
		Intent page = new Intent().putExtra("userid", friend.userid).putExtra("nickname", "小红");
		HeHerDetailActivity detail = start(HeHerDetailActivity.class, page);
		detail.findViewById(R.id.heherdetail_ll_msg).performClick();
		ChatActivity chat = (ChatActivity) next(detail);
		EMConversation con = EMChatManager.getInstance().getConversation(friend.userid);
		ListView lv = (ListView) chat.findViewById(R.id.chat_lv_msg);
		assertTrue(texts(chat.findViewById(R.id.title_tv_name)).contains("小红"));
		assertTrue(texts(lv).contains("在吗"));
		assertEquals(0, con.getUnreadMsgCount());

		// With empty input, clicking send leaves the count at 1, the received message only.
		chat.findViewById(R.id.chat_tv_send).performClick(); // 空的不发
		assertEquals(1, con.getMsgCount());
		((EditText) chat.findViewById(R.id.chat_et_content)).setText("你好");
		chat.findViewById(R.id.chat_tv_send).performClick();
		// Waits until the sent text renders. Then the conversation holds 2 messages, the last one
		// addressed to the friend, and the input is cleared.
		waitFor(() -> texts(lv).contains("你好"));
		assertEquals(2, con.getMsgCount());
		assertEquals("你好", ((TextMessageBody) con.getLastMessage().getBody()).getMessage());
		assertEquals(friend.userid, con.getLastMessage().getTo());
		assertEquals("", ((EditText) chat.findViewById(R.id.chat_et_content)).getText().toString());

		chat.findViewById(R.id.title_tv_function).performClick();
		// Pops the intent recorded for the gift shop; it carries the chat partner as
		// gifttargetuid.
		Intent gift = shadowOf(chat).getNextStartedActivity();
		assertEquals(GiftChooesActivity.class.getName(), gift.getComponent().getClassName());
		assertEquals(friend.userid, gift.getStringExtra("gifttargetuid"));
	}

	@Test
	public void conversationListShowsDeletesAndOpensChat() {
		// Removes conversations left by earlier tests so list positions and the later size count
		// start from a known state.
		EMChatManager.getInstance().getAllConversations().clear();
		login();
		UserLoginInfo friend = friend("小明");
		// The nanoTime suffix makes the other senders' ids unique per run. The letter appended to
		// each marks its message type.
		String x = "x" + System.nanoTime();
		receive(friend.userid, EMMessage.Type.TXT, "早");
		receive(x + "i", EMMessage.Type.IMAGE, "a.jpg");
		receive(x + "v", EMMessage.Type.VOICE, null);
		receive(x + "d", EMMessage.Type.VIDEO, null);
		receive(x + "f", EMMessage.Type.FILE, null);
		receive(x + "l", EMMessage.Type.LOCATION, null);
		// This is the newest message of all, so the friend's conversation sorts first and its time
		// goes into the expected row text.
		EMMessage last = receive(friend.userid, EMMessage.Type.TXT, "你好");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, null).setup();
		MainActivity main = c.get();
		main.setTab(MainActivity.INDEX_MSG);
		waitFor(() -> true);
		ListView lv = (ListView) main.findViewById(R.id.msg_xlv);
		waitFor(() -> texts(lv).contains("小明"));
		// 最新的在前
		String time = new SimpleDateFormat("HH:mm").format(new Date(last.getMsgTime()));
		// Row 0 expects the delete label, the nickname, the HH:mm of the last message, its text
		// and an unread count of 2 (both friend messages).
		assertEquals("删除 | 小明 | " + time + " | 你好 | 2 | ", texts(lv.getChildAt(0)));
		// Row 1 is the location conversation, the newest stranger one. With no profile, the sender
		// id appears where a name would be and also inside the location placeholder, with 1
		// unread.
		assertTrue(texts(lv.getChildAt(1)).contains(x + "l | " + time + " | " + x + "l 发来了一个位置 | 1"));
		assertTrue(texts(lv.getChildAt(2)).contains("[文件]"));
		assertTrue(texts(lv.getChildAt(3)).contains("[视频]"));
		ImageView head = (ImageView) lv.getChildAt(0).findViewById(R.id.msg_iv_headshot);
		// The friend's headshot loads from the picture URL built from its picid; a stranger's
		// falls back to the default_avatar drawable.
		assertTrue(ImageLoader.getInstance().getLoadingUriForView(head).startsWith(UrlsUtil.getPicHttpPath("pic" + friend.userid)));
		head = (ImageView) lv.getChildAt(1).findViewById(R.id.msg_iv_headshot);
		assertEquals(R.drawable.default_avatar, shadowOf(head.getDrawable()).getCreatedFromResId());

		// 滚到底（行被复用）再删最后一行
		lv.scrollListBy(2000);
		waitFor(() -> true);
		View row = lv.getChildAt(lv.getChildCount() - 1);
		assertTrue(texts(row).contains("[图片]a.jpg"));
		assertTrue(texts(lv).contains("[语音]"));
		row.findViewById(R.id.ll_menu).performClick();
		waitFor(() -> true);
		assertFalse(EMChatManager.getInstance().getAllConversations().containsKey(x + "i"));
		// Six conversations (friend plus i, v, d, f, l) minus the deleted image one leaves 5.
		assertEquals(5, EMChatManager.getInstance().getAllConversations().size());
		assertFalse(texts(lv).contains("a.jpg"));

		lv.setSelection(0);
		waitFor(() -> true);
		// After returning to the top, clicking row 0 opens the friend's chat with the userId,
		// username and pickid extras.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(friend.userid, chat.getStringExtra("userId"));
		assertEquals("小明", chat.getStringExtra("username"));
		assertEquals("pic" + friend.userid, chat.getStringExtra("pickid"));

		// 全删掉后显示空提示，点它重新加载
		while (lv.getCount() > 0) {
			lv.getChildAt(0).findViewById(R.id.ll_menu).performClick();
			waitFor(() -> true);
		}
		View empty = main.findViewById(R.id.msg_tv_empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		receive(x + "n", EMMessage.Type.TXT, "新消息");
		// A conversation now exists again; clicking the empty hint reloads the list and hides the
		// hint.
		empty.performClick();
		waitFor(() -> true);
		assertEquals(View.GONE, empty.getVisibility());
		assertTrue(texts(lv).contains("新消息"));

		// 再删空；回到界面时有了新会话，列表出现
		lv.getChildAt(0).findViewById(R.id.ll_menu).performClick();
		receive(x + "m", EMMessage.Type.TXT, "又一条");
		// The list is empty again; pausing and resuming must reload it and pick up the
		// conversation added meanwhile.
		c.pause().resume();
		waitFor(() -> true);
		assertEquals(View.GONE, empty.getVisibility());
		assertTrue(texts(lv).contains("又一条"));
	}
}
