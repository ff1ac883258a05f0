// 环信 IM SDK 的替身：内存中的 IM 客户端，兼做 IM 服务器。会话按登录的用户分开、按对方用户名保存；
// 发出的消息存入发送方与对方的会话，收到的一份存入对方与发送方的会话，等对方登录且应用就绪时投递
package com.easemob.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;

public class EMChatManager {
	private static final EMChatManager sInstance = new EMChatManager();

	/** 每个用户的会话 */
	private Map<String, Hashtable<String, EMConversation>> mUserConversations = new HashMap<String, Hashtable<String, EMConversation>>();
	/** 每个用户待投递的消息 */
	private Map<String, List<EMMessage>> mWaiting = new HashMap<String, List<EMMessage>>();
	private List<EMConnectionListener> mConnectionListeners = new ArrayList<EMConnectionListener>();
	private String mCurrentUser;
	private String mNick;

	public static EMChatManager getInstance() {
		return sInstance;
	}

	public void login(String userName, String password, EMCallBack callback) {
		// Ignores the password and succeeds at once on the calling thread; the Easemob SDK checks
		// credentials with its server and calls back asynchronously.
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
		// Always true with no server call, unlike the Easemob SDK.
		mNick = nick;
		return true;
	}

	public Hashtable<String, EMConversation> getAllConversations() {
		return conversationsOf(mCurrentUser);
	}

	private synchronized Hashtable<String, EMConversation> conversationsOf(String user) {
		Hashtable<String, EMConversation> conversations = mUserConversations.get(user);
		if (conversations == null) {
			conversations = new Hashtable<String, EMConversation>();
			mUserConversations.put(user, conversations);
		}
		return conversations;
	}

	private synchronized EMConversation conversationOf(String user, String username) {
		EMConversation conversation = conversationsOf(user).get(username);
		if (conversation == null) {
			conversation = new EMConversation(username);
			conversationsOf(user).put(username, conversation);
		}
		return conversation;
	}

	public EMConversation getConversation(String username) {
		return conversationOf(mCurrentUser, username);
	}

	public boolean deleteConversation(String username, boolean isGroup) {
		return getAllConversations().remove(username) != null;
	}

	/** 在所有会话中查找消息 */
	public EMMessage getMessage(String msgId) {
		for (EMConversation conversation : getAllConversations().values()) {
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
		EMMessage received = message.receivedCopy();
		conversationOf(message.getTo(), mCurrentUser).addMessage(received);
		synchronized (this) {
			if (!mWaiting.containsKey(message.getTo())) {
				mWaiting.put(message.getTo(), new ArrayList<EMMessage>());
			}
			mWaiting.get(message.getTo()).add(received);
		}
		// Succeeds synchronously; the Easemob SDK sends over the network and calls back later.
		callback.onSuccess();
	}

	/** 取出等待投递给当前用户的消息 */
	synchronized List<EMMessage> takeWaiting() {
		List<EMMessage> waiting = mWaiting.remove(mCurrentUser);
		return waiting == null ? new ArrayList<EMMessage>() : waiting;
	}

	/** 会话都在内存中，无需加载 */
	public void loadAllConversations() {
	}

	public void addConnectionListener(EMConnectionListener listener) {
		mConnectionListeners.add(listener);
	}

	public void removeConnectionListener(EMConnectionListener listener) {
		mConnectionListeners.remove(listener);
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
