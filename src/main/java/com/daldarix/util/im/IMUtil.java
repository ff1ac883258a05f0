/*
 * Singleton wrapper over the Easemob SDK for initialization, login, nickname update and logout.
 */
package com.daldarix.util.im;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

/**
 * 环信IM帮助类
 */
public class IMUtil {
	private static IMUtil INSTANCE;

	public static synchronized IMUtil getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new IMUtil();
		}
		return INSTANCE;
	}

	public void init(Context context) {
		// Initializes the SDK with the given context.
		EMChat.getInstance().init(context);
	}

	public void login(Context context, String userId, String password, EMCallBack callBack) {
		// The result is reported only through callBack; the context argument is not passed on.
		EMChatManager.getInstance().login(userId, password, callBack);
	}

	/**
	 * 更新IM中显示的昵称
	 */
	public void changeNickName(String nickName) {
		EMChatManager.getInstance().updateCurrentUserNick(nickName);
	}

	/**
	 * Static, unlike the other calls, so it needs no instance.
	 */
	public static void logout() {
		EMChatManager.getInstance().logout();
	}
}
