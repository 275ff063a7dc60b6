// Replacement for the image-cache library's callback type (not served by any registry): only the
// listener interface the app implements.
package cn.trinea.android.common.service.impl;

import android.graphics.Bitmap;
import android.view.View;

import java.io.Serializable;

import cn.trinea.android.common.entity.FailedReason;

public final class ImageMemoryCache {

    private ImageMemoryCache() {
    }

    /**
     * Called on the main thread: onPreGet first, onGetNotInCache before a download, then
     * onGetSuccess or onGetFailed.
     */
    public interface OnImageCallbackListener extends Serializable {

        void onPreGet(String imageUrl, View view);

        void onGetNotInCache(String imageUrl, View view);

        void onGetSuccess(String imageUrl, Bitmap loadedImage, View view, boolean isInCache);

        void onGetFailed(String imageUrl, Bitmap loadedImage, View view, FailedReason failedReason);
    }
}
