package com.daldarix.util.http.params;

/**
 * 服务器返回的基本信息
 */
public class BaseReturnInfo {
	/** 错误码, 见ErrorCode **/
	public int errno;

	/** 错误信息 **/
	public String errmsg;
}
