/*
 * Plain holder for one string field, reached through CreatedOrderInfoCredentialItem.alipay.
 */
package com.daldarix.bean.result.createorder;

/**
 * 支付签名信息
 * 
 * @ClassName: CreatedOrderInfoAlipayItem
 */
public class CreatedOrderInfoAlipayItem {
	public String orderInfo;
}
