/*
 * Encodes a Bitmap as lossless PNG bytes, optionally recycling it afterwards.
 */
package com.evrerix.android.qibutingche.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享工具
 */
public class WXUtil {

	/**
	 * 图片转成 PNG 字节数组（微信缩略图用），needRecycle 为 true 时转换后回收图片
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// Recycling comes after compress, once the pixels are in output; with needRecycle true
			// the caller must not use bmp again.
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
