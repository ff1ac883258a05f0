/*
 * Server response that adds a typed data payload to errno and errmsg.
 */
package com.daldarix.util.http.params;

/**
 * 带数据的服务器返回
 */
public class ReturnObjectInfo<T> extends BaseReturnInfo {
	public T data;
}
