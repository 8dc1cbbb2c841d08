package com.ld.order.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.ld.order.log.Logger;

/**
 * Two-level bitmap cache keyed by URL: an LRU in memory sized to 1/8 of the heap, backed by a
 * DiskCache. The disk level may be null, in which case only memory is used.
 */
public class ImageCache {

    private static final Logger logger = Logger.forClass(ImageCache.class);

    private final LruCache<String, Bitmap> memoryCache;
    private final DiskCache diskCache;

    public ImageCache(DiskCache diskCache) {
        this.diskCache = diskCache;
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        memoryCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return CacheUtils.getBitmapSize(bitmap);
            }
        };
    }

    /**
     * Stores the bitmap in memory and on disk. Null keys or bitmaps are ignored.
     */
    public void put(String url, Bitmap bitmap) {
        if (url == null || bitmap == null) {
            return;
        }
        memoryCache.put(url, bitmap);
        if (diskCache != null) {
            diskCache.put(url, bitmap);
        }
    }

    /**
     * Memory only, cheap enough for the main thread.
     */
    public Bitmap getFromMemory(String url) {
        if (url == null) {
            return null;
        }
        return memoryCache.get(url);
    }

    /**
     * Memory first, then disk; a disk hit is kept in memory too. May read a file, so call it off
     * the main thread where possible.
     */
    public Bitmap get(String url) {
        Bitmap bitmap = getFromMemory(url);
        if (bitmap == null && url != null && diskCache != null) {
            bitmap = diskCache.get(url);
            if (bitmap != null) {
                logger.debug("disk hit. url={}", url);
                memoryCache.put(url, bitmap);
            }
        }
        return bitmap;
    }
}
