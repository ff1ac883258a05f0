/*
 * TextView that shows a gender symbol on a matching background.
 */
package com.daldarix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.daldarix.R;

/**
 * 性别标识
 */
public class SexView extends TextView {

	public SexView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSex(boolean isMale) {
		// true gives "♂" on the man drawable, and false gives "♀" on the woman drawable.
		setText(isMale ? "♂" : "♀");
		setBackgroundResource(isMale ? R.drawable.man : R.drawable.woman);
	}
}
