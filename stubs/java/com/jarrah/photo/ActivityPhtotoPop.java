// Replacement for the photo-picker library's base activity (not served by any registry): offers
// camera or gallery and hands the results to the overridable callbacks the app uses.
package com.jarrah.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ActivityPhtotoPop extends Activity {

    private static final String TAG = "ActivityPhtotoPop";
    static final int REQUEST_GALLERY = 0x5101;
    static final int REQUEST_CAPTURE = 0x5102;

    /** Set by PhotoPicker.startCrop; -1 while no crop was started. */
    int cropRequestCode = -1;
    private File captureFile;

    /**
     * Shows a dialog with camera and gallery, and starts the chosen one from the given activity.
     */
    public void popup(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            startCapture(activity);
                        } else {
                            startGallery(activity);
                        }
                    }
                }).show();
    }

    /**
     * The camera writes to captureFile. When the file's uri cannot be handed over (the framework
     * may refuse file uris), the camera is started without it and its picture comes back in
     * "data".
     */
    private void startCapture(Activity activity) {
        File dir = activity.getExternalCacheDir();
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        captureFile = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
        try {
            activity.startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (RuntimeException e) {
            Log.w(TAG, "camera without output file: " + e);
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                    REQUEST_CAPTURE);
        }
    }

    private void startGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_GALLERY) {
            String path = data == null ? null : pathOf(data.getData());
            if (path != null) {
                onGalleryComplete(path);
            }
        } else if (requestCode == REQUEST_CAPTURE) {
            if (captureFile == null) {
                return;
            }
            Object picture = data == null ? null : data.getParcelableExtra("data");
            if (picture instanceof Bitmap) {
                save((Bitmap) picture, captureFile);
            }
            if (captureFile.length() > 0) {
                onCaptureComplete(captureFile);
            }
        } else if (requestCode == cropRequestCode) {
            cropRequestCode = -1;
            Bitmap bitmap = data == null ? null : cropped(data);
            if (bitmap != null) {
                onCropComplete(bitmap);
            }
        }
    }

    /** A picture was picked from the gallery; path is its file. */
    protected void onGalleryComplete(String path) {
    }

    /** The camera's picture is in captureFile. */
    protected void onCaptureComplete(File captureFile) {
    }

    /** The crop returned its bitmap. */
    protected void onCropComplete(Bitmap bitmap) {
    }

    private static void save(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "picture not saved: " + e);
        }
    }

    private String pathOf(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri,
                    new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no path for " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** The crop answers with the bitmap in "data", or with a uri to read it from. */
    private Bitmap cropped(Intent data) {
        Object extra = data.getParcelableExtra("data");
        if (extra instanceof Bitmap) {
            return (Bitmap) extra;
        }
        if (data.getData() == null) {
            return null;
        }
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "crop result unreadable: " + e);
            return null;
        }
    }
}
