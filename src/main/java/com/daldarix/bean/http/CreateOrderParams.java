/*
 * Request body for creating an order: session, payment channel, tbb spent, quantity, target user,
 * message, item and delivery contact details.
 */
package com.daldarix.bean.http;

public class CreateOrderParams {
	
	/**
	 * 会话ID
	 */
	public String sessionid;
	
	/**
	 * 支付渠道
	 */
	public String channel;

	/**
	 * 使用的tbb
	 */
	public long tbbused;
	
	/**
	 * 数量
	 */
	public long num;
	
	/**
	 * 目标用户ID
	 */
	public String targetid;
	
	/**
	 * 留言
	 */
	public String message;
	
	/**
	 * 商品ID
	 */
	public String itemid;
	
	/**
	 * 真实姓名
	 */
	public String realname;
	
	/**
	 * 电话
	 */
	public String telephone;
	
	/**
	 * 地址
	 */
	public String address;
	

	/**
	 * Argument order matters: eight of the ten are Strings, so swapping itemid, realname,
	 * telephone or address still compiles; tbbused and num are long.
	 */
	public CreateOrderParams(String sessionid, String channel, long tbbused, long num, String targetid,
			String message, String itemid, String realname, String telephone, String address) {
		super();
		this.sessionid = sessionid;
		this.channel = channel;
		this.tbbused = tbbused;
		this.num = num;
		this.targetid = targetid;
		this.message = message;
		this.itemid = itemid;
		this.realname = realname;
		this.telephone = telephone;
		this.address = address;
	}

	
	
}
