// 友盟自动更新 SDK 的替身：检查更新结果的监听（1 无更新，2 无 wifi，3 超时）
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
