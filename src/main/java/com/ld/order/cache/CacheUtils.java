/*
 * Static helpers for image caching. They check the platform version, compute a bitmap's byte size,
 * choose the external cache directory and measure free space on a path.
 */
package com.ld.order.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class CacheUtils {

    public static void disableKeepAliveOnOldDevices() {
        if (isOldSdk()) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public static boolean supportsCacheDir() {

        // This always returns true, so any `!supportsCacheDir()` test in a caller is always false.
        return true;
    }

    public static int getBitmapSize(Bitmap bitmap) {
        // For example, 400 bytes per row over 300 rows gives 120000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public static File getDiskCacheDir(Context context) {
        File cacheDir = null;
        String cacheDirectory;
        if (hasFroyo()) {
            // getExternalCacheDir returns null when external storage is not available, so callers
            // must check the result.
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDirectory = "/Android/data/" + context.getPackageName() + "/cache/";
            cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + cacheDirectory);
        }

        return cacheDir;
    }

    public static long getAvailableSpace(File path) {
        StatFs stats = new StatFs(path.getPath());
        // Both values are cast to long before multiplying, so that 4096-byte blocks times a
        // million blocks does not overflow an int.
        return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
    }

    public static boolean isOldSdk() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO; // Pre 2.2
    }

    public static boolean hasFroyo() {
        // Can use static final constants like FROYO, declared in later versions
        // of the OS since they are inlined at compile time. This is guaranteed
        // behavior.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

}
