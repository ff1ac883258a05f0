// 友盟自动更新 SDK 的替身：更新信息（没有更新服务器，总是 null）
package com.umeng.update;

public class UpdateResponse {
}
