// 百度钱包 SDK 的替身：c.Response 继承的空接口
package com.baidu.wallet.core.restframework.http;

public interface e {
}
