/*
 * Main screen: a four-tab host driven by a custom radio group, plus chat-SDK wiring that keeps an
 * unread badge current and decides which chat broadcasts reach later receivers. onCreate builds
 * the tabs, registers three ordered-broadcast receivers and a connection listener, then syncs
 * feedback; onDestroy unregisters them. setTab and the radio group only check buttons, and the
 * group's checked-change listener is the one place that moves the FragmentTabHost. The unread
 * count is recomputed on resume and on each new-message broadcast. A second back press within 1.5
 * seconds hands off to BaseActivityUtil.simpleBack.
 */
package com.daldarix.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.daldarix.R;
import com.daldarix.ui.activity.ActivityListFragment;
import com.daldarix.ui.msg.MessageFragment;
import com.daldarix.ui.msg.chat.ChatActivity;
import com.daldarix.ui.nearby.NearyFragment;
import com.daldarix.ui.profile.MineFragment;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.ToastUtil;
import com.daldarix.widget.MoreLineRadioGroup;

import java.util.Hashtable;

/**
 * 主界面
 * 
 * @ClassName: MainActivity
 */
@SuppressLint("InflateParams")
public class MainActivity extends BaseFragmentActivity {
	/**
	 * Tab indices; each must equal the position of its fragment in mFragments, for example
	 * INDEX_MINE 3 is MineFragment.
	 */
	public static final int INDEX_ACTIVITY = 1;
	public static final int INDEX_NEARBY = 0;
	public static final int INDEX_MINE = 3;
	public static final int INDEX_MSG = 2;

	private NewMessageBroadcastReceiver msgReceiver;

	/**
	 * Order defines the tab index: tab i hosts mFragments[i] and is tagged String.valueOf(i).
	 */
	private final Class[] mFragments = { NearyFragment.class,
			ActivityListFragment.class, MessageFragment.class,
			MineFragment.class };

	private FragmentTabHost mTabHost;
	private MoreLineRadioGroup mRgTabs;
	private TextView mTvUnread;

	/**
	 * True during the 1500 ms window after a first back press; mExitHandler posts the reset.
	 */
	private boolean isReadyExit;
	private Handler mExitHandler = new Handler();
	private MyConnectionListener mConnectionListener = new MyConnectionListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_maintabcontainer);

		init();
		initChat();
		asyncUmengFB();// 拉取友盟数据
	}

	/**
	 * 检查用户新的友盟反馈
	 */
	private void asyncUmengFB() {
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.sync();
	}

	/**
	 * 刷新未读消息数
	 */
	private void calcUnReadMsgCount() {
		// Sums unread counts over every conversation that holds at least one message, then caps
		// the total at 99 so the badge shows at most two digits. For example, 40 + 70 = 110
		// displays 99. A zero total hides the view with INVISIBLE, which keeps its layout space.
		int count = 0;
		Hashtable<String, EMConversation> conversations = EMChatManager
				.getInstance().getAllConversations();
		for (EMConversation conversation : conversations.values()) {
			if (conversation.getAllMessages().size() != 0) {
				if (conversation.getUnreadMsgCount() > 0) {
					count += conversation.getUnreadMsgCount();
				}
			}
		}
		if (count > 99) {
			count = 99;
		}
		mTvUnread.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
		mTvUnread.setText(String.valueOf(count));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Recounting here makes the badge reflect changes made while this screen was not in front.
		calcUnReadMsgCount();
	}

	/**
	 * 释放监听回调
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each unregister has its own try. A failure on one, such as IllegalArgumentException for
		// a receiver that was never registered, then does not skip the others or the listener
		// removal.
		try {
			unregisterReceiver(msgReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(ackMessageReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(cmdMessageReceiver);
		} catch (Exception e) {
		}
		EMChatManager.getInstance().removeConnectionListener(mConnectionListener);
	}

	private void init() {
		mTvUnread = (TextView) findViewById(R.id.iv_maintab_unread);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before any addTab; the tab fragments are shown in the realtabcontent
		// container.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		int count = mFragments.length;
		for (int i = 0; i < count; i++) {
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(String.valueOf(i))
					.setIndicator(String.valueOf(i));

			// Only the mine tab gets an arguments Bundle, with isSelf set to true; every other tab
			// gets null.
			if (i == INDEX_MINE) { // 个人中心
				Bundle bundle = new Bundle();
				bundle.putBoolean("isSelf", true);
				mTabHost.addTab(tabSpec, mFragments[i], bundle);
			} else {
				mTabHost.addTab(tabSpec, mFragments[i], null);
			}
		}

		mRgTabs = (MoreLineRadioGroup) findViewById(R.id.tab_rg_menu);
		mRgTabs.setOnCheckedChangeListener(new MoreLineRadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(MoreLineRadioGroup group, int checkedId) {
				// Maps the checked button id to a tab index; any other id leaves the current tab
				// unchanged.
				switch (checkedId) {
				case R.id.rb_maintab_nearby:
					mRgTabs.check(R.id.rb_maintab_nearby);
					mTabHost.setCurrentTab(INDEX_NEARBY);
					break;
				case R.id.rb_maintab_activity:
					mRgTabs.check(R.id.rb_maintab_activity);
					mTabHost.setCurrentTab(INDEX_ACTIVITY);
					break;
				case R.id.rb_maintab_message:
					mRgTabs.check(R.id.rb_maintab_message);
					mTabHost.setCurrentTab(INDEX_MSG);
					break;
				case R.id.rb_maintab_mine:
					mRgTabs.check(R.id.rb_maintab_mine);
					mTabHost.setCurrentTab(INDEX_MINE);
					break;
				default:
					break;
				}
			}
		});
		// The listener is set before this initial check, so any change callback the group raises
		// for it is already handled.
		mRgTabs.check(R.id.rb_maintab_nearby);
	}

	/**
	 * 初始化IM
	 */
	private void initChat() {
		// setup broadcast receiver
		msgReceiver = new NewMessageBroadcastReceiver();
		// All three filters get priority 3, so these receivers run early in the ordered broadcast
		// and can abort it before lower-priority receivers see it.
		IntentFilter intentFilter = new IntentFilter(EMChatManager
				.getInstance().getNewMessageBroadcastAction());
		intentFilter.setPriority(3);
		registerReceiver(msgReceiver, intentFilter);

		// register message ack BroadcastReceiver
		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager
				.getInstance().getAckMessageBroadcastAction());
		ackMessageIntentFilter.setPriority(3);
		registerReceiver(ackMessageReceiver, ackMessageIntentFilter);

		// register cmd message BroadcastReceiver
		IntentFilter cmdMessageIntentFilter = new IntentFilter(EMChatManager
				.getInstance().getCmdMessageBroadcastAction());
		cmdMessageIntentFilter.setPriority(3);
		registerReceiver(cmdMessageReceiver, cmdMessageIntentFilter);

		// setup connection listener
		EMChatManager.getInstance().addConnectionListener(mConnectionListener);
		// Marks the chat SDK as initialized only after all three receivers and the connection
		// listener are registered.
		EMChat.getInstance().setAppInited();

		// 第一次打开就去检查一次版本
		if (WTBApplication.isFirstOpen) {
			// isFirstOpen is a static flag on the application, so this check runs once per process
			// even if the activity is recreated.
			UmengUpdateAgent.update(this);
			UmengUpdateAgent.setUpdateOnlyWifi(false); // 目前我们默认在Wi-Fi接入情况下才进行自动提醒。如需要在其他网络环境下进行更新自动提醒，则请添加该行代码
			WTBApplication.isFirstOpen = false;
		}
	}

	/**
	 * 断开连接的监听
	 */
	private class MyConnectionListener implements EMConnectionListener {
		@Override
		public void onConnected() {
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@Override
		public void onDisconnected(int error) {
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

				}
			});
		}
	}

	/**
	 * 主动切换Tab
	 * 
	 * @param index
	 */
	public void setTab(int index) {
		// Only checks the radio button; the tab switch itself happens in the checked-change
		// listener set in init. Values other than the four INDEX constants are ignored.
		switch (index) {
		case INDEX_NEARBY:
			mRgTabs.check(R.id.rb_maintab_nearby);
			break;
		case INDEX_MSG:
			mRgTabs.check(R.id.rb_maintab_message);
			break;
		case INDEX_ACTIVITY:
			mRgTabs.check(R.id.rb_maintab_activity);
			break;
		case INDEX_MINE:
			mRgTabs.check(R.id.rb_maintab_mine);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The first press arms the flag and schedules its reset after 1500 ms; a press while armed
		// goes back. Presses at 0 ms and 900 ms go back, while presses at 0 ms and 2000 ms only
		// show the toast twice.
		if (!isReadyExit) {
			isReadyExit = true;
			ToastUtil.showShort(R.string.exit_question);
			mExitHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					isReadyExit = false;
				}
			}, 1500);
		} else {
			BaseActivityUtil.simpleBack(this);
		}
	}

	/**
	 * 消息广播接收者
	 * 
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 刷新bottom bar消息未读数
			calcUnReadMsgCount();

			// 如果在聊天页面，去除通知的广播
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			// When the open chat matches this message (the group target for group chats, the
			// sender otherwise), the method returns and the broadcast continues. In every other
			// case, including no open chat, it is aborted below.
			if (ChatActivity.activityInstance != null) {
				if (message.getChatType() == EMMessage.ChatType.GroupChat) {
					if (message.getTo().equals(
							ChatActivity.activityInstance.getToChatUsername())) {
						return;
					}
				} else {
					if (from.equals(ChatActivity.activityInstance
							.getToChatUsername())) {
						return;
					}
				}
			}

			// 通知广播接收者 ，避免在聊天页面的时候通知栏会显示
			abortBroadcast();
		}
	}

	/**
	 * 消息回执BroadcastReceiver
	 */
	private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Aborted before any checks, so lower-priority receivers never see an ack broadcast.
			abortBroadcast();

			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");

			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(from);
			if (conversation != null) {
				// 把message设为已读
				EMMessage msg = conversation.getMessage(msgid);

				// Marks the message acked unless a single chat with this sender is open, in which
				// case it is left untouched.
				if (msg != null) {
					if (ChatActivity.activityInstance == null) {
						msg.isAcked = true;
					} else if (msg.getChatType() == EMMessage.ChatType.Chat
							&& from.equals(ChatActivity.activityInstance
									.getToChatUsername())) {
						return;
					} else {
						msg.isAcked = true;
					}
				}
			}

		}
	};

	/**
	 * 透传消息BroadcastReceiver
	 */
	private BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Command broadcasts are only aborted; their content is not read.
			abortBroadcast();
		}
	};

}
