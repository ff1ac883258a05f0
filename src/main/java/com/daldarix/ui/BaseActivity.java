/*
 * Base activity that gives each screen its own Gson and TitleUtil. It binds the title bar to the
 * screen as soon as a layout is set.
 */
package com.daldarix.ui;

import android.app.Activity;
import android.view.View;

import com.google.gson.Gson;
import com.daldarix.util.TitleUtil;

/**
 * 所有界面的基类
 */
public class BaseActivity extends Activity {

	protected Gson gson = new Gson();

	protected TitleUtil titleUtil = new TitleUtil();

	// 布局设置后绑定标题栏
	@Override
	public void setContentView(int layoutResID) {
		// TitleUtil.init runs only after super.setContentView, so the title bar views are already
		// in the window when it looks them up.
		super.setContentView(layoutResID);
		titleUtil.init(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		titleUtil.init(this);
	}
}
