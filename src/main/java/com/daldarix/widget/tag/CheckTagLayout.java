/*
 * Vertical layout that turns a string array into checkboxes, three per row, each with an equal
 * share of the width. A toggle made by the user rebuilds the full list of checked labels in box
 * order and hands it to the listener. setChecked changes boxes without notifying. The read-only
 * flag is remembered, so it also applies to boxes created by later setDataSource calls.
 */
package com.daldarix.widget.tag;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 可勾选的标签, 每行3个
 */
public class CheckTagLayout extends LinearLayout {

	public interface OnCheckedChangeListener {
		void change(List<String> tags);
	}

	private static final int COLUMNS = 3;

	/**
	 * Holds the boxes in source order; used to collect checked labels, to apply setChecked and to
	 * toggle enabled state.
	 */
	private List<CheckBox> mBoxes = new ArrayList<CheckBox>();
	private boolean mIsReadOnly;
	// 代码设置勾选时不通知
	private boolean mIsSetting;
	private OnCheckedChangeListener mListener;

	/**
	 * One listener is shared by every box. It scans all boxes, so each callback reports the whole
	 * checked set rather than only the box that changed.
	 */
	private CompoundButton.OnCheckedChangeListener mBoxListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (mIsSetting || mListener == null) {
				return;
			}
			List<String> tags = new ArrayList<String>();
			for (CheckBox cb : mBoxes) {
				if (cb.isChecked()) {
					tags.add(cb.getText().toString());
				}
			}
			mListener.change(tags);
		}
	};

	public CheckTagLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setReadOnly(boolean isReadOnly) {
		mIsReadOnly = isReadOnly;
		for (CheckBox cb : mBoxes) {
			cb.setEnabled(!isReadOnly);
		}
	}

	public void setDataSource(String[] source) {
		// Old rows and boxes are dropped, so any previous checked state is lost and setChecked has
		// to be applied again.
		removeAllViews();
		mBoxes.clear();
		LinearLayout row = null;
		// Example: 7 labels start rows at i = 0, 3 and 6, holding 3, 3 and 1 boxes. The weight sum
		// of 3 keeps the lone last box at one third width instead of stretching it.
		for (int i = 0; i < source.length; i++) {
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				row.setWeightSum(COLUMNS);
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			CheckBox cb = new CheckBox(getContext());
			cb.setText(source[i]);
			cb.setEnabled(!mIsReadOnly);
			cb.setOnCheckedChangeListener(mBoxListener);
			row.addView(cb, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			mBoxes.add(cb);
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Matching uses the box label, so tags with no matching box are ignored, and boxes sharing a
	 * label all take the same state. mIsSetting stays true throughout the loop, so none of these
	 * changes reach the listener.
	 */
	public void setChecked(List<String> tags) {
		mIsSetting = true;
		for (CheckBox cb : mBoxes) {
			cb.setChecked(tags.contains(cb.getText().toString()));
		}
		mIsSetting = false;
	}
}
