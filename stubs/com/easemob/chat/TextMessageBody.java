// 环信 IM SDK 的替身：文本消息内容
package com.easemob.chat;

public class TextMessageBody extends MessageBody {
	private String mMessage;

	public TextMessageBody(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}
}
