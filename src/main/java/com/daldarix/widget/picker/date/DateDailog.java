/*
 * Dialog showing a DatePicker and an OK button. On OK it builds a Calendar from the picked date,
 * hands it to the listener set through setOnDatePickerListener, and dismisses. The theme passed in
 * styles the dialog.
 */
package com.daldarix.widget.picker.date;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * 日期选择框
 */
public class DateDailog extends Dialog {

	public interface OnDatePickerListener {
		void onDatePick(Calendar selectDate);
	}

	private OnDatePickerListener mListener;

	public DateDailog(Context context, int themeResId) {
		super(context, themeResId);
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		final DatePicker dp = new DatePicker(getContext());
		ll.addView(dp);
		Button btnOk = new Button(getContext());
		btnOk.setText("确定");
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getInstance starts at the current moment, so the hour, minute, second and
				// millisecond keep the present time; only year, month and day are replaced.
				// DatePicker months are zero-based, matching Calendar.
				Calendar date = Calendar.getInstance();
				date.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
				mListener.onDatePick(date);
				dismiss();
			}
		});
		ll.addView(btnOk);
		setContentView(ll);
	}

	public void setOnDatePickerListener(OnDatePickerListener listener) {
		mListener = listener;
	}
}
