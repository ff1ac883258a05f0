// 环信 IM SDK 的替身：用户的本地文件目录
package com.easemob.util;

import java.io.File;

import android.content.Context;

public class PathUtil {
	private static final PathUtil sInstance = new PathUtil();

	public static PathUtil getInstance() {
		return sInstance;
	}

	/** 在应用的 files 目录下建 appKey/userName 目录 */
	public void initDirs(String appKey, String userName, Context context) {
		new File(context.getFilesDir(), appKey + "/" + userName).mkdirs();
	}
}
