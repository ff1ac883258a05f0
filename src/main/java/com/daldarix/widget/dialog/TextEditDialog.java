/*
 * Dialog with one EditText, filled with the given text, above a Cancel/OK row. OK passes the
 * current text to the listener given at construction and then closes the dialog. Cancel only
 * closes it and never calls the listener. The listener cannot be replaced after construction.
 */
package com.daldarix.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 文字编辑框
 */
public class TextEditDialog extends Dialog {

	public interface OnTagEditLinstener {
		void onTagEdit(String text);
	}

	public TextEditDialog(Context context, String text, String title, final OnTagEditLinstener listener) {
		super(context);
		setTitle(title);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		final EditText et = new EditText(context);
		et.setText(text);
		ll.addView(et);
		LinearLayout llBtn = new LinearLayout(context);
		Button btnCancel = new Button(context);
		btnCancel.setText("取消");
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button btnOk = new Button(context);
		btnOk.setText("确定");
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is passed untrimmed and unchecked, so an empty or blank string reaches
				// the listener. The listener runs before dismiss.
				listener.onTagEdit(et.getText().toString());
				dismiss();
			}
		});
		// Zero width with weight 1 on both buttons splits the row into two equal halves, whatever
		// the label lengths.
		llBtn.addView(btnCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		llBtn.addView(btnOk, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		ll.addView(llBtn);
		setContentView(ll);
	}
}
