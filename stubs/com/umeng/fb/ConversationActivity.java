// 友盟用户反馈界面的替身：没有反馈服务器，只是一个能打开的界面（视图在代码里建）
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ConversationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setText("用户反馈");
		setContentView(tv);
	}
}
