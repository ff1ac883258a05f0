// 环信 IM SDK 的替身：SDK 入口。应用就绪（setAppInited）时，像 SDK 一样把等待当前用户的消息
// 逐条以有序广播投递（带 from 和 msgid）
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;

public class EMChat {
	private static final EMChat sInstance = new EMChat();

	private Context mContext;

	public static EMChat getInstance() {
		return sInstance;
	}

	public void init(Context context) {
		// Only keeps the context; the Easemob SDK's init also starts the SDK.
		mContext = context;
	}

	public void setAppInited() {
		deliver(EMChatManager.getInstance().takeWaiting().iterator());
	}

	/** 逐条投递：下一条在主线程上排在这一条之后发出 */
	private void deliver(final Iterator<EMMessage> messages) {
		if (!messages.hasNext()) {
			return;
		}
		EMMessage message = messages.next();
		Intent intent = new Intent(EMChatManager.getInstance().getNewMessageBroadcastAction());
		intent.putExtra("from", message.getFrom());
		intent.putExtra("msgid", message.getMsgId());
		mContext.sendOrderedBroadcast(intent, null);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliver(messages);
			}
		});
	}
}
