// 友盟用户反馈 SDK 的替身：没有反馈服务器，只打开友盟反馈界面（com.umeng.fb.ConversationActivity）
package com.umeng.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FeedbackAgent {
	private Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	/**
	 * Does nothing, while the SDK's sync fetches new replies.
	 */
	public void sync() {
	}

	public void removeWelcomeInfo() {
	}

	public void startFeedbackActivity() {
		Intent intent = new Intent().setClassName(mContext, "com.umeng.fb.ConversationActivity");
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(intent);
	}
}
