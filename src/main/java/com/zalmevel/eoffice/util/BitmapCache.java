package com.zalmevel.eoffice.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads pictures for grid cells off the main thread and keeps them in memory while memory lasts.
 */
public class BitmapCache {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Hands the picture to callback with sourcePath as its parameter: at once when it is in memory,
     * else on the main thread once decoded from the thumbnail, or from the source when the
     * thumbnail cannot be read.
     */
    public void displayBmp(final ImageView iv, final String thumbPath, final String sourcePath,
                           final ImageCallback callback) {
        SoftReference<Bitmap> reference = cache.get(sourcePath);
        if (reference != null && reference.get() != null) {
            callback.imageLoad(iv, reference.get(), sourcePath);
            return;
        }
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                for (String path : new String[]{thumbPath, sourcePath}) {
                    try {
                        if (bitmap == null && StringUtil.isNotEmpty(path)) {
                            bitmap = Bimp.revitionImageSize(path);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                final Bitmap loaded = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            cache.put(sourcePath, new SoftReference<Bitmap>(loaded));
                        }
                        callback.imageLoad(iv, loaded, sourcePath);
                    }
                });
            }
        });
    }

    public interface ImageCallback {
        void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
    }
}
