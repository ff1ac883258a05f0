/*
 * Pairs an object tag string with a nested CreatedOrderInfoAlipayItem that carries the order
 * string.
 */
package com.daldarix.bean.result.createorder;

/**
 * 支付内容
 * 
 * @ClassName: CreatedOrderInfoCredentialItem
 */
public class CreatedOrderInfoCredentialItem {
	public String object;
	public CreatedOrderInfoAlipayItem alipay;
}
