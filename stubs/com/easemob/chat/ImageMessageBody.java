// 环信 IM SDK 的替身：图片消息内容（只有文件名）
package com.easemob.chat;

public class ImageMessageBody extends MessageBody {
	private String mFileName;

	/**
	 * The SDK's constructor takes a File.
	 */
	public ImageMessageBody(String fileName) {
		mFileName = fileName;
	}

	public String getFileName() {
		return mFileName;
	}
}
