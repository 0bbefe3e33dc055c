package com.ads.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.ads.core.logging.Logger;
import com.ads.core.logging.Logger.Level;

/**
 * Caches bitmaps keyed by their image URL.
 *
 */
public class CacheManager {
    BitmapLruCache cache = null;

    /**
     * The constructor instantiates the cache as needed.
     *
     * @param context The context used to size the cache
     */
    public CacheManager(Context context) {
        try {
            if (context != null) {
                // When the context is null or sizing throws, cache stays null and later put/get
                // calls throw NullPointerException.
                if (cache == null) {
                    int memoryLimit = AdUtils.getAppMemoryLimit(context);
                    cache = new BitmapLruCache(memoryLimit);
                }
            }
        } catch (Exception e) {
            Logger.log(Level.ERROR, "Failed to initialize Cache Manager", "CacheManager", e);
        }
    }

    /**
     * Puts the bitmap of the image into the cache.
     *
     * @param imageURL The url of the image to use as key
     * @param image    The bitmap of the image
     */
    public void putBitmap(String imageURL, Bitmap image) {
        cache.put(imageURL, image);
    }

    /**
     * Gets the image from the cache
     *
     * @param imageURL The url of the image to use as key
     * @return The bitmap of the image
     */
    public Bitmap getBitmap(String imageURL) {
        return cache.get(imageURL);
    }

    /**
     * A size-limited cache for bitmaps, measured by the bitmaps' byte size
     */
    protected static class BitmapLruCache extends SizedLruCache<String, Bitmap> {

        public BitmapLruCache(int maxSizeInBytes) {
            super(maxSizeInBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Counts bytes, for example 400 row bytes × 100 rows = 40000. A null bitmap uses the
            // parent's size.
            int memSizeInBytes = value != null ? value.getRowBytes() * value.getHeight() : super.sizeOf(key, value);
            return memSizeInBytes;
        }
    }
}
