package com.daldarix.bean.http;

/**
 * Holds payment results; flags left unset read as false, strings as null and created as 0.
 */
public class OrderInfoParams {
    public boolean paid; //是否成功支付
    
    public boolean refunded; //是否已退款
    
    public String id; //订单ID
    
    public String object; //对象类型(charge/refund)
    
    public boolean livemode; //true为真实App，false为测试App
    
    public long created; //订单生成时间戳
}
