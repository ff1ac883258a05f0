package com.daldarix.bean.http;

/**
 * Plain holder for one user's location record; no field is checked.
 */
public class Geo {
	/**
	 * 用户ID
	 */
	public String userid;

	/**
	 * 更新时间
	 */
	public int synctime;

	/**
	 * 性别
	 */
	public int gender;

	/**
	 * 位置
	 */
	public float loc;

}
