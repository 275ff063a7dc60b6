// Replacement for the image-cache library (not served by any registry): downloads images over
// HTTP on a background thread, keeps them in memory and reports through the app's listener on the
// main thread. No disk cache.
package cn.trinea.android.common.service.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import cn.trinea.android.common.entity.FailedReason;

/**
 * Fetches images over HTTP on four daemon threads and keeps the decoded bitmaps in an
 * access-ordered map that drops the least recently used entry past the size limit. Each get
 * reports to the listener on the main thread: first pre-get, then either an immediate hit or
 * not-in-cache followed later by success or failure. Unlike the library, the folder, secondary
 * size and waiting-queue settings are stored but change nothing.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";
    private static final int DOWNLOAD_THREADS = 4;

    /**
     * Asked for the decode sample size of a downloaded image, given the file it was saved to.
     */
    public interface CompressListener {
        int getCompressSize(String imagePath);
    }

    private final Map<String, CachedImage> memory;
    private final ExecutorService executor;
    private Context context;
    private String cacheFolder;
    private int httpReadTimeOut = 10000;
    private boolean openWaitingQueue = true;
    private long validTime = -1;
    private ImageMemoryCache.OnImageCallbackListener onImageCallbackListener;
    private CompressListener compressListener;

    private static class CachedImage {
        final Bitmap bitmap;
        final long time;

        CachedImage(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.time = System.currentTimeMillis();
        }
    }

    /**
     * @param memoryCacheMaxSize    images kept in memory; the least recently used goes first
     * @param secondaryCacheMaxSize kept for callers: there is no disk cache
     */
    public ImageCache(final int memoryCacheMaxSize, int secondaryCacheMaxSize) {
        memory = new LinkedHashMap<String, CachedImage>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CachedImage> eldest) {
                return size() > memoryCacheMaxSize;
            }
        };
        executor = Executors.newFixedThreadPool(DOWNLOAD_THREADS, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Starts the cache for this application: the memory starts empty.
     */
    public void initData(Context context, String tag) {
        this.context = context;
        synchronized (memory) {
            memory.clear();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Kept for callers: nothing is written there. */
    public void setCacheFolder(String cacheFolder) {
        this.cacheFolder = cacheFolder;
    }

    public void setHttpReadTimeOut(int readTimeOutMillis) {
        this.httpReadTimeOut = readTimeOutMillis;
    }

    /** Kept for callers: every request that misses the memory downloads on its own. */
    public void setOpenWaitingQueue(boolean openWaitingQueue) {
        this.openWaitingQueue = openWaitingQueue;
    }

    /**
     * @param validTime milliseconds an image stays valid in memory; -1 for ever
     */
    public void setValidTime(long validTime) {
        this.validTime = validTime;
    }

    public void setOnImageCallbackListener(ImageMemoryCache.OnImageCallbackListener listener) {
        this.onImageCallbackListener = listener;
    }

    public void setCompressListener(CompressListener compressListener) {
        this.compressListener = compressListener;
    }

    /**
     * Gets the image for the view: from memory at once, otherwise by download.
     *
     * @return true when the image was in memory
     */
    public boolean get(final String imageUrl, final View view) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (onImageCallbackListener != null) {
                    onImageCallbackListener.onPreGet(imageUrl, view);
                }
            }
        });
        final Bitmap cached = fromMemory(imageUrl);
        if (cached != null) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (onImageCallbackListener != null) {
                        onImageCallbackListener.onGetSuccess(imageUrl, cached, view, true);
                    }
                }
            });
            return true;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (onImageCallbackListener != null) {
                    onImageCallbackListener.onGetNotInCache(imageUrl, view);
                }
            }
        });
        if (imageUrl == null || imageUrl.length() == 0) {
            failed(imageUrl, view, new IOException("no image url"));
            return false;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try {
                    bitmap = download(imageUrl);
                } catch (Exception e) {
                    Log.w(TAG, "get " + imageUrl + ": " + e);
                    failed(imageUrl, view, e);
                    return;
                }
                synchronized (memory) {
                    memory.put(imageUrl, new CachedImage(bitmap));
                }
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (onImageCallbackListener != null) {
                            onImageCallbackListener.onGetSuccess(imageUrl, bitmap, view, false);
                        }
                    }
                });
            }
        });
        return false;
    }

    /**
     * Drops the image from memory, so the next get downloads it again.
     */
    public boolean remove(String imageUrl) {
        synchronized (memory) {
            return memory.remove(imageUrl) != null;
        }
    }

    private Bitmap fromMemory(String imageUrl) {
        synchronized (memory) {
            CachedImage entry = memory.get(imageUrl);
            if (entry == null) {
                return null;
            }
            if (validTime >= 0 && System.currentTimeMillis() - entry.time > validTime) {
                memory.remove(imageUrl);
                return null;
            }
            return entry.bitmap;
        }
    }

    private Bitmap download(String imageUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
        conn.setConnectTimeout(httpReadTimeOut);
        conn.setReadTimeout(httpReadTimeOut);
        byte[] bytes;
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                bytes = out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bytes);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            throw new IOException("not an image: " + imageUrl);
        }
        return bitmap;
    }

    /**
     * The compress listener judges a file, so the bytes go to a temporary one for the question.
     */
    private int sampleSize(byte[] bytes) {
        if (compressListener == null || context == null) {
            return 1;
        }
        File file = null;
        try {
            file = File.createTempFile("image", ".tmp", context.getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return Math.max(1, compressListener.getCompressSize(file.getAbsolutePath()));
        } catch (IOException e) {
            return 1;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    private void failed(final String imageUrl, final View view, final Throwable cause) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (onImageCallbackListener != null) {
                    onImageCallbackListener.onGetFailed(imageUrl, null, view,
                            new FailedReason(cause));
                }
            }
        });
    }

    private static void runOnMain(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (Looper.myLooper() == main) {
            r.run();
        } else {
            new Handler(main).post(r);
        }
    }
}
