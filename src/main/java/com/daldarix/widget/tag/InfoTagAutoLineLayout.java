/*
 * Custom ViewGroup holding tags. It rebuilds its children from mTags after every data, mode or
 * content change. Children are placed left to right, moving to a new line when the next one would
 * overflow the width. In edit mode each tag shows a "×" and removes itself when tapped, and an
 * input box plus an Add button follow the tags. onMeasure and onLayout apply the same wrapping
 * rule, so the laid-out lines match the measured height.
 */
package com.daldarix.widget.tag;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动换行的标签; 编辑模式下点标签删除, 末尾可添加新标签
 */
public class InfoTagAutoLineLayout extends ViewGroup {

	private List<String> mTags = new ArrayList<String>();
	private boolean mIsEditMode;

	public InfoTagAutoLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDataSource(List<String> tags) {
		// The list is copied, so adding and removing tags here never changes the caller's list.
		mTags = new ArrayList<String>(tags);
		refresh();
	}

	public void setIsEditMode(boolean isEditMode) {
		mIsEditMode = isEditMode;
		refresh();
	}

	/**
	 * This is the live internal list, so the caller sees later adds and removes, and changes made
	 * through it show only after the next refresh.
	 */
	public List<String> getAllTags() {
		return mTags;
	}

	private void refresh() {
		removeAllViews();
		// 6dp converted to pixels; for example, a density of 2.0 gives 12px on every side.
		int padding = (int) (6 * getResources().getDisplayMetrics().density);
		for (final String tag : mTags) {
			TextView tv = new TextView(getContext());
			tv.setPadding(padding, padding, padding, padding);
			if (mIsEditMode) {
				tv.setText(tag + " ×");
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// remove(Object) drops the first equal string, so with duplicate tags the
						// earliest copy is the one removed.
						mTags.remove(tag);
						refresh();
					}
				});
			} else {
				tv.setText(tag);
			}
			addView(tv);
		}
		if (mIsEditMode) {
			final EditText et = new EditText(getContext());
			et.setMinEms(5);
			et.setSingleLine();
			addView(et);
			Button btnAdd = new Button(getContext());
			btnAdd.setText("添加");
			btnAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Input is trimmed and blank input is ignored. Duplicates are accepted. The
					// refresh creates a fresh, empty input box.
					String tag = et.getText().toString().trim();
					if (!TextUtils.isEmpty(tag)) {
						mTags.add(tag);
						refresh();
					}
				}
			});
			addView(btnAdd);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// AT_MOST with the full width lets a child be narrower, but never wider, than a whole
		// line.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int x = 0, y = 0, lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			// The x > 0 guard keeps the first child of a line in place even when it is too wide,
			// so no empty line appears. Example: width 300 with children 120, 120 and 120: the
			// third would end at 360, so it moves to x = 0 on the next line.
			if (x > 0 && x + child.getMeasuredWidth() > width) {
				x = 0;
				y += lineHeight;
				lineHeight = 0;
			}
			x += child.getMeasuredWidth();
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		// The height is the sum of the finished lines plus the open last line, limited by the
		// parent's spec through resolveSize.
		setMeasuredDimension(width, resolveSize(y + lineHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed from 0,0 relative to this view, and padding is not taken into
		// account.
		int width = r - l;
		int x = 0, y = 0, lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > width) {
				x = 0;
				y += lineHeight;
				lineHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w;
			lineHeight = Math.max(lineHeight, h);
		}
	}
}
