/*
 * ImageView that clips its drawing to a centred circle.
 */
package com.daldarix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * 圆形图片
 */
public class RoundImageView extends ImageView {

	private Path mPath = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPath.reset();
		// The radius is half the smaller side. For example, a 100×60 view gets a circle of radius
		// 30 centred at (50, 30).
		mPath.addCircle(getWidth() / 2f, getHeight() / 2f,
				Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// The path is reset and reused on each draw instead of being allocated again.
		canvas.clipPath(mPath);
		super.onDraw(canvas);
	}
}
