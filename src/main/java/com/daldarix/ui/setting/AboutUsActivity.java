/*
 * About screen that shows the app's version name after the "版本 " prefix.
 */
package com.daldarix.ui.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.daldarix.R;
import com.daldarix.ui.BaseActivity;
import com.daldarix.util.StringUtil;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {
	private TextView mTvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		titleUtil.setTitleTxt("关于我们");
		mTvVersion = (TextView) findViewById(R.id.aboutus_tv_version);
		// getVersion returns an empty string when the package info is missing, and then only the
		// prefix is shown.
		mTvVersion.setText("版本 " + StringUtil.getVersion(this));
	}
}
