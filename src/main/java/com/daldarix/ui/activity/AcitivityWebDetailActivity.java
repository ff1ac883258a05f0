/*
 * Shows an event's web page: onCreate reads the URL from the "link" intent extra and loads it into
 * a WebView with JavaScript enabled.
 */
package com.daldarix.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

import com.daldarix.R;
import com.daldarix.ui.BaseActivity;

/**
 * 活动详细
 */
@SuppressLint("SetJavaScriptEnabled")
public class AcitivityWebDetailActivity extends BaseActivity {

	private WebView wv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activitywebdetail);
		titleUtil.setTitleTxt("活动详情");

		// Both callers, ActivityDetailsActivity and ActivityAttendActivity, put the URL under the
		// "link" key.
		String url = getIntent().getStringExtra("link");
		wv = (WebView) findViewById(R.id.activitywebdetail_wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.loadUrl(url);
	}

}
