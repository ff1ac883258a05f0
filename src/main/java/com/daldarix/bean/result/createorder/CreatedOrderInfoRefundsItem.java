/*
 * List-page holder: a url, an object tag, a has_more flag and an untyped data list.
 */
package com.daldarix.bean.result.createorder;

import java.util.List;

/**
 * 退款内容
 * 
 * @ClassName: CreatedOrderInfoRefundsItem
 */
public class CreatedOrderInfoRefundsItem {
	public String url;
	public String object;
	public boolean has_more;
	public List<Object> data;
}
