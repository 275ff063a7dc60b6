// Replacement for the photo-picker library's crop starter (not served by any registry): starts the
// system crop on an image file and asks for the bitmap back.
package com.jarrah.photo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class PhotoPicker {

    private static final int CROP_SIZE = 360;

    private PhotoPicker() {
    }

    /**
     * Starts the crop of the image at path as a square; the bitmap comes back to
     * ActivityPhtotoPop.onCropComplete when the activity is one.
     *
     * @param scale whether the crop may scale a small image up to the output size
     */
    public static void startCrop(Activity activity, String path, int requestCode, boolean scale) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", scale);
        intent.putExtra("return-data", true);
        if (activity instanceof ActivityPhtotoPop) {
            ((ActivityPhtotoPop) activity).cropRequestCode = requestCode;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
