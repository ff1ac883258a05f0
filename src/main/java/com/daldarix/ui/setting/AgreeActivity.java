/*
 * Shows the agreement page: the title is set from a string resource, then a WebView loads a
 * bundled HTML file from the app's assets.
 */
package com.daldarix.ui.setting;

import android.os.Bundle;
import android.webkit.WebView;

import com.daldarix.R;
import com.daldarix.ui.BaseActivity;

public class AgreeActivity extends BaseActivity {
	private WebView mWv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agree);
		titleUtil.setTitleTxt(R.string.agree_title);
		mWv = (WebView) findViewById(R.id.agree_wv);
		mWv.loadUrl("file:///android_asset/agreement.html");
	}
}
