/*
 * View that draws one dot per page of the attached ViewPager: opaque white for the current page,
 * translucent for the rest. setViewPager registers this view as the pager's page-change listener.
 * Every callback is forwarded to the optional listener from setOnPageChangeListener, so callers
 * register there instead of on the pager.
 */
package com.daldarix.widget.viewpager.scorllerwithback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager的圆点指示器, 页面事件转给外部监听
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private float mRadius;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A 4dp radius; the height and dot spacing are both derived from it.
		mRadius = 4 * getResources().getDisplayMetrics().density;
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// The pager's single listener set this way is replaced by this view, which is why
		// forwarding goes through mListener.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = viewPager.getCurrentItem();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (mRadius * 4), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null) {
			return;
		}
		int count = mViewPager.getAdapter().getCount();
		// Centres three radii apart leave a gap of one radius between dots. Example: radius 8px, 3
		// pages and width 200 give spacing 24 and a first centre at (200 - 48) / 2 = 76, so the
		// dots sit at 76, 100 and 124.
		float spacing = mRadius * 3;
		float x = (getWidth() - spacing * (count - 1)) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			// Alpha 0x66 out of 0xFF makes the other dots about 40% opaque.
			mPaint.setColor(i == mCurrentPage ? Color.WHITE : 0x66FFFFFF);
			canvas.drawCircle(x + spacing * i, y, mRadius, mPaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Only a completed selection moves the highlight; scroll offsets are forwarded but never
		// redraw the dots.
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
