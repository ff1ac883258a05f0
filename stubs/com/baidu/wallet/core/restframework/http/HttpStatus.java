// 百度钱包 SDK 的替身：c.Response.getStatus() 的返回类型
package com.baidu.wallet.core.restframework.http;

public class HttpStatus {
}
