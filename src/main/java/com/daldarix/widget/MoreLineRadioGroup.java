/*
 * LinearLayout that gives radio-group behaviour to RadioButtons nested at any depth. After
 * inflation it collects the buttons recursively and hooks each one. Checking any button routes to
 * check(), which unchecks the others and notifies the listener once.
 */
package com.daldarix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 可多行排列的RadioGroup: 任意层级下的RadioButton单选
 */
public class MoreLineRadioGroup extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(MoreLineRadioGroup group, int checkedId);
	}

	/**
	 * Filled once in onFinishInflate; buttons added later are not managed.
	 */
	private List<RadioButton> mButtons = new ArrayList<RadioButton>();
	private int mCheckedId = View.NO_ID;
	private OnCheckedChangeListener mListener;

	private CompoundButton.OnCheckedChangeListener mButtonListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecks fired by check() arrive with isChecked false and are ignored here.
			if (isChecked) {
				check(buttonView.getId());
			}
		}
	};

	public MoreLineRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findButtons(this);
	}

	private void findButtons(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				mButtons.add((RadioButton) child);
				((RadioButton) child).setOnCheckedChangeListener(mButtonListener);
			} else if (child instanceof ViewGroup) {
				// Recursing through child ViewGroups lets buttons sit in separate rows or
				// containers.
				findButtons((ViewGroup) child);
			}
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
	}

	/**
	 * 选中id对应的按钮, 其余取消, 并通知监听
	 */
	public void check(int id) {
		// Re-checking the current id is a no-op. Initially NO_ID is treated as the current
		// selection.
		if (id == mCheckedId) {
			return;
		}
		// The id is stored before the loop. Setting the target button fires the listener back into
		// check(), which returns at the guard above, so there is no second pass or duplicate
		// notification.
		mCheckedId = id;
		for (RadioButton rb : mButtons) {
			rb.setChecked(rb.getId() == id);
		}
		if (mListener != null) {
			mListener.onCheckedChanged(this, id);
		}
	}
}
