/*
 * Payment channel and float amount for a charge request.
 */
package com.daldarix.bean.http;

public class PingPPParams {
	
	/**
	 * 支付渠道
	 */
	public String channel;

	/**
	 * 金额
	 */
	public float amount;

	public PingPPParams(String channel, float amount) {
		super();
		this.channel = channel;
		this.amount = amount;
	}
	
	

}
