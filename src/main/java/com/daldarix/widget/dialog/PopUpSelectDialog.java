/*
 * Shows a string list as a single-choice popup. The constructor builds the list, its adapter and a
 * full-width, content-height focusable PopupWindow once. show and hidden only open and close that
 * same window. Item clicks go straight to the caller's listener and do not close the popup, so the
 * caller decides when to call hidden.
 */
package com.daldarix.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * 弹出的单选列表
 */
public class PopUpSelectDialog {

	private PopupWindow mPopupWindow;

	public PopUpSelectDialog(Context context, String[] items, AdapterView.OnItemClickListener listener) {
		ListView lv = new ListView(context);
		lv.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
		lv.setOnItemClickListener(listener);
		// The final true makes the window focusable, so it takes key and touch input while it is
		// open.
		mPopupWindow = new PopupWindow(lv, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so that touches outside the popup can dismiss it. White
		// keeps the list rows readable.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	/**
	 * 在anchor所在窗口中间弹出(调用方传的是整页的根View)
	 */
	public void show(View anchor) {
		// Zero offsets from Gravity.CENTER put the popup in the middle of the anchor's window.
		mPopupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	public void hidden() {
		mPopupWindow.dismiss();
	}
}
