// 环信 IM SDK 的替身：内存中的 IM 客户端。登录只记下当前用户（IM 服务器不重建），
// 会话按对方用户名保存，发出的消息存入对方的会话（如 SDK 的本地库）
package com.easemob.chat;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;

public class EMChatManager {
	private static final EMChatManager sInstance = new EMChatManager();

	private Hashtable<String, EMConversation> mConversations = new Hashtable<String, EMConversation>();
	private List<EMConnectionListener> mConnectionListeners = new ArrayList<EMConnectionListener>();
	private String mCurrentUser;
	private String mNick;

	public static EMChatManager getInstance() {
		return sInstance;
	}

	public void login(String userName, String password, EMCallBack callback) {
		mCurrentUser = userName;
		for (EMConnectionListener listener : mConnectionListeners) {
			listener.onConnected();
		}
		callback.onSuccess();
	}

	public void logout() {
		mCurrentUser = null;
	}

	public String getCurrentUser() {
		return mCurrentUser;
	}

	public boolean updateCurrentUserNick(String nick) {
		mNick = nick;
		return true;
	}

	public Hashtable<String, EMConversation> getAllConversations() {
		return mConversations;
	}

	public synchronized EMConversation getConversation(String username) {
		EMConversation conversation = mConversations.get(username);
		if (conversation == null) {
			conversation = new EMConversation(username);
			mConversations.put(username, conversation);
		}
		return conversation;
	}

	public boolean deleteConversation(String username, boolean isGroup) {
		return mConversations.remove(username) != null;
	}

	/** 在所有会话中查找消息 */
	public EMMessage getMessage(String msgId) {
		for (EMConversation conversation : mConversations.values()) {
			EMMessage message = conversation.getMessage(msgId);
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	public void sendMessage(EMMessage message, EMCallBack callback) {
		message.setFrom(mCurrentUser);
		getConversation(message.getTo()).addMessage(message);
		callback.onSuccess();
	}

	/** 会话都在内存中，无需加载 */
	public void loadAllConversations() {
	}

	public void addConnectionListener(EMConnectionListener listener) {
		mConnectionListeners.add(listener);
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg.wtb";
	}

	public String getAckMessageBroadcastAction() {
		return "easemob.ackmsg.wtb";
	}

	public String getCmdMessageBroadcastAction() {
		return "easemob.cmdmsg.wtb";
	}
}
