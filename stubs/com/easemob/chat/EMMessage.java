// 环信 IM SDK 的替身：一条消息
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {
	public enum Type {
		TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
	}

	public enum ChatType {
		Chat, GroupChat
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public Direct direct;
	public boolean isAcked;
	/** 收到而未读 */
	boolean unread;

	private Type mType;
	/**
	 * Stays Chat, with no setter; the SDK's EMMessage can be set to GroupChat.
	 */
	private ChatType mChatType = ChatType.Chat;
	private String mMsgId = UUID.randomUUID().toString();
	private long mMsgTime = System.currentTimeMillis();
	private String mFrom;
	private String mTo;
	private MessageBody mBody;
	/**
	 * Only booleans here; the SDK's messages also carry string, int and JSON attributes.
	 */
	private Map<String, Boolean> mAttributes = new HashMap<String, Boolean>();

	private EMMessage(Type type, Direct direct) {
		mType = type;
		this.direct = direct;
	}

	public static EMMessage createSendMessage(Type type) {
		return new EMMessage(type, Direct.SEND);
	}

	public static EMMessage createReceiveMessage(Type type) {
		EMMessage message = new EMMessage(type, Direct.RECEIVE);
		message.unread = true;
		return message;
	}

	/** 接收方收到的一份：同一消息号、发送方与内容 */
	EMMessage receivedCopy() {
		EMMessage message = createReceiveMessage(mType);
		message.mMsgId = mMsgId;
		message.mMsgTime = mMsgTime;
		message.mFrom = mFrom;
		message.mTo = mTo;
		message.mBody = mBody;
		return message;
	}

	public void addBody(MessageBody body) {
		mBody = body;
	}

	public MessageBody getBody() {
		return mBody;
	}

	/** 设置接收方 */
	public void setReceipt(String username) {
		mTo = username;
	}

	public String getTo() {
		return mTo;
	}

	public String getFrom() {
		return mFrom;
	}

	public void setFrom(String from) {
		mFrom = from;
	}

	public String getMsgId() {
		return mMsgId;
	}

	public long getMsgTime() {
		return mMsgTime;
	}

	public Type getType() {
		return mType;
	}

	public ChatType getChatType() {
		return mChatType;
	}

	public boolean getBooleanAttribute(String name, boolean defaultValue) {
		Boolean value = mAttributes.get(name);
		return value == null ? defaultValue : value;
	}

	public void setAttribute(String name, boolean value) {
		mAttributes.put(name, value);
	}
}
