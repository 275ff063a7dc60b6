/*
 * Encodes a string as a 350 by 350 QR code with ZXing and shows it in an ImageView. The bit matrix
 * is turned pixel by pixel into an ARGB_8888 bitmap, where set bits become opaque black and clear
 * bits opaque white.
 */
package com.evrerix.android.qibutingche.qrcode;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 二维码生成
 */
public class QRCodeUtil {
	private static final int QR_WIDTH = 350;
	private static final int QR_HEIGHT = 350;

	/**
	 * 把 text 生成二维码图片，显示在 ImageView 上
	 */
	public void createQRImage(String text, ImageView imageView) {
		try {
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			// UTF-8 is set explicitly so that non-ASCII text is encoded the same way on every
			// device.
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix bitMatrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
			// Row-major buffer: the pixel at (x, y) sits at y*350+x, so (2, 1) is index 352.
			int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
			// 逐点写入黑白像素
			for (int y = 0; y < QR_HEIGHT; y++) {
				for (int x = 0; x < QR_WIDTH; x++) {
					if (bitMatrix.get(x, y)) {
						pixels[y * QR_WIDTH + x] = 0xff000000;
					} else {
						pixels[y * QR_WIDTH + x] = 0xffffffff;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
			// Stride is the width, because the buffer has no padding between rows.
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
			imageView.setImageBitmap(bitmap);
		} catch (WriterException e) {
			// On an encoding failure the trace is printed and the ImageView keeps its previous
			// image.
			e.printStackTrace();
		}
	}
}
