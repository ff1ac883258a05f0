// 环信 IM SDK 的替身：消息内容的基类
package com.easemob.chat;

public abstract class MessageBody {
}
