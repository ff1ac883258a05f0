/*
 * Per-row cache of child views keyed by id. It is stored as a SparseArray in the row's tag.
 */
package com.daldarix.util;

import android.util.SparseArray;
import android.view.View;

/**
 * 列表项的控件缓存, 存在convertView的tag中
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View convertView, int id) {
		// The row's tag must be unset or hold this SparseArray; any other tag object fails this
		// cast.
		SparseArray<View> holder = (SparseArray<View>) convertView.getTag();
		if (holder == null) {
			holder = new SparseArray<View>();
			convertView.setTag(holder);
		}
		View child = holder.get(id);
		// A lookup that finds nothing stores null, so the next call searches again.
		if (child == null) {
			child = convertView.findViewById(id);
			holder.put(id, child);
		}
		return (T) child;
	}
}
