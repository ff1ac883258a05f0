// 环信 IM SDK 的替身：SDK 入口。IM 服务器不重建，客户端全部在内存中，无需初始化
package com.easemob.chat;

import android.content.Context;

public class EMChat {
	private static final EMChat sInstance = new EMChat();

	public static EMChat getInstance() {
		return sInstance;
	}

	public void init(Context context) {
	}

	public void setAppInited() {
	}
}
