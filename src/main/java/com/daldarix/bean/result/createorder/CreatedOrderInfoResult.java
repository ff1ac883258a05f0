/*
 * Top-level wrapper whose single charge field holds the created order's details.
 */
package com.daldarix.bean.result.createorder;

/**
 * 订单信息返回结果
 * 
 * @ClassName: CreatedOrderInfoResult
 */
public class CreatedOrderInfoResult {
	public CreatedOrderInfoItem charge;

}
