// 环信 IM SDK 的替身：异步操作（登录、发消息）的回调
package com.easemob;

public interface EMCallBack {
	void onSuccess();

	void onProgress(int progress, String status);

	void onError(int error, String message);
}
