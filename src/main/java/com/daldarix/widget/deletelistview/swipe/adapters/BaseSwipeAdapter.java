/*
 * Adapter base for rows that contain a SwipeLayout. getView is final: it creates a row through
 * generateView or resets a recycled one, then binds data through fillValues.
 */
package com.daldarix.widget.deletelistview.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daldarix.widget.deletelistview.swipe.SwipeLayout;

/**
 * 带侧滑删除的列表Adapter
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

	/**
	 * Id of the SwipeLayout inside the row; it is used to find and close it on reuse.
	 */
	public abstract int getSwipeLayoutResourceId(int position);

	public abstract View generateView(int position, ViewGroup parent);

	public abstract void fillValues(int position, View convertView);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = generateView(position, parent);
		} else {
			// 复用的行先收起菜单
			((SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position))).close();
		}
		// Runs after the close, so the bound data is never shown with a stale open menu.
		fillValues(position, convertView);
		return convertView;
	}
}
