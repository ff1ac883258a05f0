/*
 * A list of orders alongside a count.
 */
package com.daldarix.bean.result;

import java.util.List;

public class OrderList {
	
	public List<OrderItem> orders;
	public int count;
}
