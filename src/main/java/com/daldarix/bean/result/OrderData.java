/*
 * Wrapper holding a single order under the key order.
 */
package com.daldarix.bean.result;

public class OrderData {
    public OrderItem order;
}
