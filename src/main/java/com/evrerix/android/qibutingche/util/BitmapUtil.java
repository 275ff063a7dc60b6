/*
 * Saves a bitmap as a JPEG file, lowering the quality until the data fits the size limit.
 */
package com.evrerix.android.qibutingche.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片工具
 */
public class BitmapUtil {

	/**
	 * 把图片压缩成 JPEG 写入文件，质量从 80 起逐次降低，直到不超过 100KB（最低 10）
	 */
	public static void compressBmpToFile(Bitmap bmp, File file) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 80;
		bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
		// The size is floored to KB, so up to 103,423 bytes still counts as 100. Quality steps 80,
		// 70, …, 10 and stops at 10 even if the data is still too large.
		while (baos.toByteArray().length / 1024 > 100 && options > 10) {
			baos.reset();
			options -= 10;
			bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baos.toByteArray());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			// A write failure is only printed, and the caller is not told.
			e.printStackTrace();
		}
	}
}
