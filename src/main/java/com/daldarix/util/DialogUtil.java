/*
 * Builders for a cancelable progress dialog and a confirm/cancel dialog. Both are returned
 * unshown, so the caller must call show().
 */
package com.daldarix.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 对话框帮助类
 */
public class DialogUtil {

	/**
	 * 等待框, 可取消
	 */
	public static Dialog wattingDialog(Context context, int msgResId, DialogInterface.OnCancelListener cancelListener) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(msgResId));
		// Back or an outside tap cancels the dialog and calls cancelListener.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}

	/**
	 * 确认框, 点确定时回调onYes
	 */
	public static Dialog yesNoDialog(Context context, String msg, DialogInterface.OnClickListener onYes) {
		return new AlertDialog.Builder(context).setMessage(msg)
				.setPositiveButton("确定", onYes)
				.setNegativeButton("取消", null).create();
	}
}
