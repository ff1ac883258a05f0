// 环信 IM SDK 的替身：与 IM 服务器连接状态的监听
package com.easemob;

public interface EMConnectionListener {
	void onConnected();

	void onDisconnected(int error);
}
