/*
 * Swipe-to-reveal row. Dragging slides the top child (index 1) left by up to the width of the
 * bottom child (index 0), then it snaps open or closed on release. The intercept handler records
 * the down position and claims the gesture. The touch handler moves the surface, decides the final
 * state and turns a plain tap into the enclosing list's item click. mIsOpen is the only state kept
 * between gestures.
 */
package com.daldarix.widget.deletelistview.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * 侧滑菜单: 第一个子View是底下的菜单(靠右), 第二个是上面的内容; 左滑打开, 右滑或点击关闭
 */
public class SwipeLayout extends FrameLayout {

	private int mTouchSlop;
	private float mDownX;
	private boolean mIsOpen;
	private boolean mIsDragging;

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private View getSurface() {
		return getChildAt(1);
	}

	private int getMenuWidth() {
		return getChildAt(0).getWidth();
	}

	public void open() {
		mIsOpen = true;
		getSurface().setTranslationX(-getMenuWidth());
	}

	public void close() {
		mIsOpen = false;
		getSurface().setTranslationX(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Every gesture starts here, so mDownX and mIsDragging are reset only in this branch.
			mDownX = ev.getX();
			mIsDragging = false;
			// 关闭时菜单被盖住, 不让它收到点击
			return !mIsOpen;
		case MotionEvent.ACTION_MOVE:
			// A horizontal move beyond the touch slop takes the gesture away from child views.
			return Math.abs(ev.getX() - mDownX) > mTouchSlop;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (!mIsDragging && Math.abs(dx) > mTouchSlop) {
				mIsDragging = true;
				// Once dragging starts, the parent is stopped from intercepting, so a ListView
				// will not scroll mid-swipe.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mIsDragging) {
				// The offset starts from the current state and is clamped to [-menuWidth, 0]. With
				// a 200 px menu and the row closed, dx -80 gives -80 and dx -300 gives -200.
				float x = (mIsOpen ? -getMenuWidth() : 0) + dx;
				getSurface().setTranslationX(Math.max(-getMenuWidth(), Math.min(0, x)));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsDragging) {
				// Release direction alone decides: any net leftward movement opens and any other
				// movement closes, whatever the distance.
				if (ev.getX() < mDownX) {
					open();
				} else {
					close();
				}
			} else if (mIsOpen) {
				close();
			} else {
				// A tap on a closed row becomes an item click, because this view consumed the
				// touch.
				performItemClick();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture snaps back to whichever state was current before it.
			if (mIsOpen) {
				open();
			} else {
				close();
			}
			break;
		}
		// Returning true keeps the remaining events of the gesture coming to this view.
		return true;
	}

	/**
	 * 触摸被本View消费, 点击时交给所在的列表
	 */
	private void performItemClick() {
		ViewParent parent = getParent();
		// Walks up the parents to the first AdapterView; if none is found, nothing happens.
		while (parent != null && !(parent instanceof AdapterView)) {
			parent = parent.getParent();
		}
		if (parent != null) {
			AdapterView<?> listView = (AdapterView<?>) parent;
			int position = listView.getPositionForView(this);
			if (position != AdapterView.INVALID_POSITION) {
				listView.performItemClick(this, position, listView.getItemIdAtPosition(position));
			}
		}
	}
}
