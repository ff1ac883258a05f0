// 环信 IM SDK 的替身：与一个用户的会话（内存中的消息列表）
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private String mUserName;
	private List<EMMessage> mMessages = new ArrayList<EMMessage>();

	EMConversation(String userName) {
		mUserName = userName;
	}

	public String getUserName() {
		return mUserName;
	}

	public List<EMMessage> getAllMessages() {
		return mMessages;
	}

	/** 收到而未读的消息数 */
	public int getUnreadMsgCount() {
		int count = 0;
		for (EMMessage message : mMessages) {
			if (message.unread) {
				count++;
			}
		}
		return count;
	}

	public void resetUnreadMsgCount() {
		for (EMMessage message : mMessages) {
			message.unread = false;
		}
	}

	public EMMessage getMessage(String msgId) {
		for (EMMessage message : mMessages) {
			if (message.getMsgId().equals(msgId)) {
				return message;
			}
		}
		return null;
	}

	public EMMessage getLastMessage() {
		return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
	}

	public boolean isGroup() {
		// Always false here, whereas the SDK's conversation answers true for a group chat.
		return false;
	}

	public int getMsgCount() {
		return mMessages.size();
	}

	public void addMessage(EMMessage message) {
		mMessages.add(message);
	}
}
