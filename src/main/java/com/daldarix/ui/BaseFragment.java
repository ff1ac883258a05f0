/*
 * Base fragment with its own Gson and TitleUtil. It binds the title bar once the fragment's view
 * exists, and exposes the display metrics.
 */
package com.daldarix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.gson.Gson;
import com.daldarix.util.TitleUtil;

/**
 * 所有Fragment的基类
 */
public class BaseFragment extends Fragment {

	protected Gson gson = new Gson();

	protected TitleUtil titleUtil = new TitleUtil();

	// 此时Fragment的布局已加入界面, 绑定标题栏
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binds against the host activity, because the title bar belongs to the activity's window.
		titleUtil.init(getActivity());
	}

	/**
	 * 获取屏幕尺寸
	 */
	public DisplayMetrics getDeviceDisplay() {
		// Metrics come from resources and include pixel size and density.
		return getResources().getDisplayMetrics();
	}
}
