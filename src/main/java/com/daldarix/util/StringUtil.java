/*
 * Static string helpers for validating email and phone formats, hashing, reading the version,
 * formatting dates, computing age and masking characters.
 */
package com.daldarix.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 字符串帮助类
 */
public class StringUtil {

	public static boolean isEmail(String email) {
		return email != null && email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/**
	 * 是否是手机号
	 */
	public static boolean isPhone(String phone) {
		// Requires exactly 11 digits starting with 1; spaces or a leading + fail.
		return phone != null && phone.matches("^1\\d{10}$");
	}

	/**
	 * 小写十六进制的MD5
	 */
	public static String getMD5(String src) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes from sign-extending, so each byte is two
				// hex chars and the result is 32 chars.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 当前版本名, 取不到时为空串
	 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 秒级时间戳按格式转为字符串
	 */
	public static String getDateString(int seconds, String pattern) {
		// The 1000L literal makes the multiplication long. For example, 1,500,000,000 seconds
		// times 1000 would overflow an int.
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000L));
	}

	public static String getDateString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * 由生日(yyyyMMdd)算周岁, 没有生日时为0
	 */
	public static int getAge(int birth) {
		// Zero or negative birth values mean no birthday and give age 0.
		if (birth <= 0) {
			return 0;
		}
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth / 10000;
		// Today is encoded as month*100+day to compare with birth's MMdd. If today is 301 and the
		// birth value ends in 0615, the birthday is still ahead, so one year is subtracted.
		if ((now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH) < birth % 10000) {
			age--;
		}
		return age;
	}

	/**
	 * 把src中[start, end)的字符替换为*
	 */
	public static String replace(int start, int end, String src) {
		// setCharAt throws when an index is outside src, and start >= end leaves src unchanged.
		// For example, replace(3, 7, "abcdefghij") gives "abc****hij".
		StringBuilder sb = new StringBuilder(src);
		for (int i = start; i < end; i++) {
			sb.setCharAt(i, '*');
		}
		return sb.toString();
	}
}
