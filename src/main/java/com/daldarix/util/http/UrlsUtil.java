/*
 * Turns picture keys and user ids into full image URLs on the file host, and builds a Qiniu
 * UploadManager that sends uploads to Urls.QINIU_UPLOAD. A head photo key is the user id plus
 * "_headphoto".
 */
package com.daldarix.util.http;

import android.text.TextUtils;

import com.qiniu.android.http.UrlConverter;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

public class UrlsUtil {
	/** 头像的后缀 **/
	private static final String POSTFIX_HEADPHOTO = "_headphoto";

	/**
	 * 通过图片名获取全路径-->用于将图片显示到imageview中
	 * 
	 * @param picid
	 * @return pichttppath
	 */
	public static String getPicHttpPath(String picid) {
		return Urls.QINIU_HOST + picid;
	}

	/**
	 * 通过用户的id获取头像的图片前缀id
	 * 
	 * @param userid
	 *            用户的id
	 * @return
	 */
	public static String createHeadPhotoKey(String userid) {
		// For example, "42" gives "42_headphoto", while "" or null gives null.
		return TextUtils.isEmpty(userid) ? null : userid + POSTFIX_HEADPHOTO;
	}

	/**
	 * 通过用户的id获取头像的全路径--->用于将头像显示到imageview中
	 * 
	 * @param userid
	 *            用户的id
	 * @return
	 */
	public static String getHeadPhotoPath(String userid) {
		// Accepts either a user id or a finished key. Both "42" and "42_headphoto" resolve to
		// QINIU_HOST + "42_headphoto".
		if (userid.endsWith(POSTFIX_HEADPHOTO)) {
			return UrlsUtil.getPicHttpPath(userid);
		}
		return TextUtils.isEmpty(userid) ? null : UrlsUtil.getPicHttpPath(UrlsUtil.createHeadPhotoKey(userid));
	}

	/**
	 * 七牛上传对象, 上传到设置的七牛上传地址
	 */
	public static UploadManager getUploadManager() {
		return new UploadManager(new Configuration.Builder().urlConverter(new UrlConverter() {
			@Override
			public String convert(String url) {
				// 只换掉七牛的主机, 分片上传等请求的路径照留
				return url.replaceFirst("^\\w+://[^/]+/", Urls.QINIU_UPLOAD);
			}
		}).build());
	}
}
