/*
 * Shared constants: gender codes 0 to 2, a payment channel string and a default page size of ten.
 */
package com.daldarix.bean;

public class Constant {
	public static final int GENDER_NONE = 0;
	public static final int GENDER_MAN = 1; // 男
	public static final int GENDER_WOMAN = 2; // 女

	public static final String PAY_CHANNEL_ALIPAY = "alipay";

	public static final int PAGE_DEFAULT_COUNT = 10;
}
