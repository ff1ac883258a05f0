// 友盟自动更新 SDK 的替身：更新对话框按钮的监听（5 更新，6 忽略）
package com.umeng.update;

public interface UmengDialogButtonListener {
	void onClick(int status);
}
