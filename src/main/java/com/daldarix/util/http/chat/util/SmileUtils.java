/*
 * Returns the chat text as a Spannable without adding emoticon images.
 */
package com.daldarix.util.http.chat.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

/**
 * 聊天文字的表情处理(不带表情图, 原样返回文字)
 */
public class SmileUtils {

	public static Spannable getSmiledText(Context context, String text) {
		return new SpannableString(text);
	}
}
