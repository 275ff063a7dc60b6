// Replacement for the photo-picker library's image helper (not served by any registry): decodes an
// image file or bytes scaled to a given size.
package com.jarrah.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Decodes the file at path, or bytes when path is null, so that its longer side is size
     * pixels.
     *
     * @param quality   kept for callers: the bitmap is not re-encoded
     * @param keepRatio true keeps the aspect ratio; false stretches to size x size
     * @return the bitmap, or null when nothing could be decoded
     */
    public static Bitmap getResizedImage(String path, byte[] bytes, int quality,
            boolean keepRatio, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, bytes, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (size > 0 && longer / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(path, bytes, options);
        if (bitmap == null || size <= 0) {
            return bitmap;
        }
        int width = size;
        int height = size;
        if (keepRatio) {
            float factor = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
            width = Math.max(1, Math.round(bitmap.getWidth() * factor));
            height = Math.max(1, Math.round(bitmap.getHeight() * factor));
        }
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static Bitmap decode(String path, byte[] bytes, BitmapFactory.Options options) {
        if (path != null) {
            return BitmapFactory.decodeFile(path, options);
        }
        if (bytes != null) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
        return null;
    }
}
