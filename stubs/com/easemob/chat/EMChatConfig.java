// 环信 IM SDK 的替身：SDK 配置，只有应用的 AppKey
package com.easemob.chat;

public class EMChatConfig {
	private static final EMChatConfig sInstance = new EMChatConfig();

	public String APPKEY = "daldarix#wtb";

	public static EMChatConfig getInstance() {
		return sInstance;
	}
}
