/*
 * One order with an item snapshot, quantity, amounts, delivery contact and status; unlike the
 * create request, item_cost, num, amount and tbb_used are int.
 */
package com.daldarix.bean.result;

public class OrderItem {
    public String orderid;
    public String itemid;
    public String item_name;
    public String item_picid;
    public String item_desc;
    public String item_delivery;
    public String targetid;
    public int item_cost;
    public int num;
    public int amount;
    public String address;
    public String telephone;
    public String message;
    public String userid;
    public int status;
    public String realname;
    public int tbb_used;
}
