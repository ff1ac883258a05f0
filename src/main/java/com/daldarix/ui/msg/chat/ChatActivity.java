/*
 * One-to-one chat screen over the Easemob SDK. It opens the conversation for the user id passed in
 * the intent, shows its messages as plain text rows, sends typed text and reloads when a
 * new-message broadcast arrives from that same user. refresh() is the single reload path: it marks
 * the conversation read, copies all of its messages into mMsgList and scrolls to the end.
 * onResume, sendText and the receiver all call it. activityInstance and the receiver are set up in
 * onCreate/init and released in onDestroy.
 */
package com.daldarix.ui.msg.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.daldarix.R;
import com.daldarix.ui.BaseActivity;
import com.daldarix.ui.msg.order.GiftChooesActivity;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 单聊界面
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {
	/** 当前打开的聊天界面，未打开时为null **/
	public static ChatActivity activityInstance;

	private ListView mLvMsg;
	private EditText mEtContent;
	private TextView mTvSend;

	/**
	 * Peer id from the "userId" extra. It opens the conversation, addresses outgoing messages,
	 * filters incoming broadcasts and is passed to the gift screen.
	 */
	private String mToChatUsername;
	private EMConversation mConversation;
	private List<EMMessage> mMsgList = new ArrayList<EMMessage>();
	private MsgAdapter mMsgAdapter;
	private NewMessageBroadcastReceiver mMsgReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		activityInstance = this;
		init();
	}

	private void init() {
		mToChatUsername = getIntent().getStringExtra("userId");
		String username = getIntent().getStringExtra("username");
		// The title falls back to the peer id when the "username" extra is null or empty.
		titleUtil.setTitleTxt(TextUtils.isEmpty(username) ? mToChatUsername : username);
		titleUtil.setFunctionTxt("送礼物");
		titleUtil.setFunctionOnClickListener(this);

		mLvMsg = (ListView) findViewById(R.id.chat_lv_msg);
		mEtContent = (EditText) findViewById(R.id.chat_et_content);
		mTvSend = (TextView) findViewById(R.id.chat_tv_send);
		mTvSend.setOnClickListener(this);
		mMsgAdapter = new MsgAdapter();
		mLvMsg.setAdapter(mMsgAdapter);

		// The conversation is fetched once; each refresh re-reads all of its messages from this
		// object.
		mConversation = EMChatManager.getInstance().getConversation(mToChatUsername);

		// 优先级低于MainActivity，聊天对象发来的消息MainActivity不会拦截
		mMsgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		intentFilter.setPriority(2);
		registerReceiver(mMsgReceiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityInstance = null;
		// unregisterReceiver throws if the receiver is not registered; the exception is swallowed
		// so teardown still completes.
		try {
			unregisterReceiver(mMsgReceiver);
		} catch (Exception e) {
		}
	}

	public String getToChatUsername() {
		return mToChatUsername;
	}

	/**
	 * 刷新消息列表并标记为已读
	 */
	private void refresh() {
		// Clears the unread count before reloading, so entering or returning to the screen marks
		// the whole conversation as read.
		mConversation.resetUnreadMsgCount();
		mMsgList.clear();
		mMsgList.addAll(mConversation.getAllMessages());
		// mMsgList is cleared and refilled in place, so the adapter keeps reading the same list
		// object.
		mMsgAdapter.notifyDataSetChanged();
		mLvMsg.setSelection(mMsgList.size() - 1);
	}

	private void sendText() {
		String content = mEtContent.getText().toString();
		// Empty input sends nothing and leaves the field as it is.
		if (TextUtils.isEmpty(content)) {
			return;
		}
		EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
		msg.addBody(new TextMessageBody(content));
		msg.setReceipt(mToChatUsername);
		// Sending is asynchronous. Only failure is reported, and the toast is posted through
		// runOnUiThread because the callback may arrive off the UI thread.
		EMChatManager.getInstance().sendMessage(msg, new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int error, String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtil.showShort("发送失败");
					}
				});
			}
		});
		// The field is cleared and the list reloaded right after sendMessage is called, without
		// waiting for the callback.
		mEtContent.setText("");
		refresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_tv_send:
			sendText();
			break;
		case R.id.title_tv_function: // 送礼物
			Intent intent = new Intent(this, GiftChooesActivity.class);
			// The gift screen receives the peer id under the "gifttargetuid" key.
			intent.putExtra("gifttargetuid", mToChatUsername);
			BaseActivityUtil.startActivity(this, intent, false, false);
			break;
		default:
			break;
		}
	}

	/**
	 * 新消息广播接收者
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts whose "from" extra equals this screen's peer trigger a reload;
			// messages from other users are ignored here.
			if (mToChatUsername.equals(intent.getStringExtra("from"))) {
				refresh();
			}
		}
	}

	private class MsgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMsgList.size();
		}

		@Override
		public EMMessage getItem(int position) {
			return mMsgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The cast is valid because this adapter only ever creates TextView rows.
			TextView tv = convertView == null ? new TextView(ChatActivity.this) : (TextView) convertView;
			// Padding is in raw pixels: 20 on the sides, 10 above and below.
			tv.setPadding(20, 10, 20, 10);
			EMMessage msg = getItem(position);
			// 自己发的靠右
			tv.setGravity(msg.direct == EMMessage.Direct.SEND ? Gravity.RIGHT : Gravity.LEFT);
			// Only text messages show their content. Other known types show a fixed string
			// resource, and any other type shows blank.
			switch (msg.getType()) {
			case TXT:
				tv.setText(((TextMessageBody) msg.getBody()).getMessage());
				break;
			case IMAGE:
				tv.setText(R.string.picture);
				break;
			case VOICE:
				tv.setText(R.string.voice);
				break;
			case VIDEO:
				tv.setText(R.string.video);
				break;
			case LOCATION:
				tv.setText(R.string.location_prefix);
				break;
			case FILE:
				tv.setText(R.string.file);
				break;
			default:
				tv.setText("");
				break;
			}
			return tv;
		}
	}
}
