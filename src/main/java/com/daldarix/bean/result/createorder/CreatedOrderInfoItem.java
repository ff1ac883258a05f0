/*
 * Public-field holder for one charge record, nested in CreatedOrderInfoResult. Field names are
 * snake_case, so a name-based JSON mapper such as Gson can fill them without annotations. Amounts
 * and times are longs. The refunds field nests CreatedOrderInfoRefundsItem, and credential nests
 * the channel content.
 */
package com.daldarix.bean.result.createorder;

import java.util.HashMap;
import java.util.List;

/**
 * 订单详情
 * 
 * @ClassName: CreatedOrderInfoItem
 */
public class CreatedOrderInfoItem {
	public long time_expire;// 下订单时间
	public String object;
	public long time_settle;
	public String id;
	public boolean refunded;// 是否退款
	public long amount_settle;
	public HashMap<String, String> metadata;// 可存储参数？
	public String currency;
	public String subject;// 备注
	public String failure_msg;// 交易失败时的详细原因
	public long created;
	public long amount;
	public String order_no;// 自有订单号
	public String body;// 备注
	public List<CreatedOrderInfoRefundsItem> refunds;// 退款
	public String client_ip;
	public boolean paid;// 是否成功
	public String app;
	public String description;// 备注
	public String transaction_no;// 交易流水号，银行生成
	public String channel;
	public boolean livemode;// 是否是生产环境订单(false, 测试订单)
	public long amount_refunded;
	/**
	 * Typed Object, so its shape is whatever the mapper produces.
	 */
	public Object extra;
	public String failure_code;// 交易失败时返回的错误代码
	public CreatedOrderInfoCredentialItem credential;

}
