/*
 * Image-loading display options and dp-to-pixel conversion. getDp2PXSize is the same conversion as
 * getDpSize.
 */
package com.daldarix.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

/**
 * 显示相关帮助类
 */
public class DisplayUtil {

	/**
	 * 图片加载的显示配置, 加载中/空地址/失败时都显示默认图
	 */
	public static DisplayImageOptions getDisPlayOption(int defaultDrawableRes) {
		// One drawable covers loading, empty-URI and failure states. Images are cached in memory
		// and on disk, rotated by EXIF, and decoded as RGB_565 at 2 bytes per pixel.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultDrawableRes)
				.showImageForEmptyUri(defaultDrawableRes)
				.showImageOnFail(defaultDrawableRes)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	/**
	 * dp转px
	 */
	public static int getDpSize(Context context, int dp) {
		// Adding 0.5 before the int cast rounds to nearest. For example, 5 dp at density 1.5 gives
		// 7.5 + 0.5 = 8 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * dp转px
	 */
	public static int getDp2PXSize(Context context, int dp) {
		return getDpSize(context, dp);
	}
}
