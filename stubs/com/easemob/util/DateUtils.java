// 环信 IM SDK 的替身：会话列表的时间显示
package com.easemob.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	/** 今天的显示 "HH:mm"，其他日子 "MM-dd HH:mm" */
	public static String getTimestampString(Date date) {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		boolean isToday = day.format(date).equals(day.format(new Date()));
		return new SimpleDateFormat(isToday ? "HH:mm" : "MM-dd HH:mm").format(date);
	}
}
