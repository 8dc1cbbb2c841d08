/*
 * Stores bitmaps as compressed files in one directory, named "cache_" followed by the URL-encoded
 * key. Entries are tracked in an access-ordered map whose first entry is the least recently used
 * one. put writes the file, records its size and evicts old entries when there are more than 64
 * files or the byte limit is passed. get and contains take over files left from earlier runs the
 * first time they are asked about. Every method that reads or changes the map or the counters does
 * so while holding the map's lock.
 */
package com.ld.order.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.ld.order.exception.OrderException;
import com.ld.order.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiskCache {

    private final static Logger LOG = Logger.forClass(DiskCache.class);

    private final static FilenameFilter CACHE_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith("cache_");
        }
    };

    private final File directory;
    /**
     * These two counters mirror the map. fileCount is reset to the map's size after every change,
     * and cacheSize adds or subtracts the file lengths.
     */
    private int fileCount = 0;
    private int cacheSize = 0;
    private final int maxFileCount = 64;
    private long maxCacheSize = 1024 * 1024 * 5; // 5MB

    private CompressFormat compressFormat = CompressFormat.JPEG;
    private int compressQuality = 70;

    /**
     * The third constructor argument, true, turns on access order, so every get moves that key to
     * the end. The iterator's first entry is then the eviction candidate.
     */
    private final Map<String, String> lruEntries = Collections
            .synchronizedMap(new LinkedHashMap<String, String>(32, 0.75f, true));

    private DiskCache(File directory, long maxCacheSize) {
        this.directory = directory;
        this.maxCacheSize = maxCacheSize;
    }

    public static DiskCache open(Context context, File directory, long maxCacheSize) throws OrderException, IOException {
        if (!directory.exists()) {
            // mkdir creates only the last path component, so the parent directory must already
            // exist.
            directory.mkdir();
        }

        // Free space of maxCacheSize or less throws OrderException. A path that is not a writable
        // directory throws IOException.
        if (CacheUtils.getAvailableSpace(directory) > maxCacheSize) {
            if (!directory.isDirectory() || !directory.canWrite()) {
                throw new IOException();
            } else {
                // The same checks run again here, and null is returned if any of them has stopped
                // holding since the first check.
                return directory.isDirectory() && (directory.canWrite())
                        && (CacheUtils.getAvailableSpace(directory) > maxCacheSize) ? new DiskCache(directory,
                        maxCacheSize) : null;
            }
        } else {
            throw new OrderException();
        }
    }

    /**
     * Returns null instead of throwing when either check in open fails, and logs the reason.
     */
    public static DiskCache openQuietly(Context context, File directory, long maxCacheSize) {
        DiskCache disk = null;

        try {
            disk = DiskCache.open(context, directory, maxCacheSize);
        } catch (IOException e) {
            LOG.warn("open cache failed. err={}", e.toString());
        } catch (OrderException e) {
            LOG.warn("open cache failed. err={}", e.toString());
        }

        return disk;
    }

    public void put(String key, Bitmap bitmap) {
        synchronized (lruEntries) {
            // Check if put key in queue first
            String existingFileName = lruEntries.get(key);
            // A key that is already in the map keeps its existing file, and the new bitmap is not
            // written.
            if (existingFileName == null) {

                try {
                    String file = buildKeyFile(directory, key);

                    if (writeBitmap(bitmap, file)) {
                        // The entry is only recorded after a successful write, so a failed
                        // compress leaves no entry behind.
                        putEntry(key, file);
                        trimToLimit();
                    }
                } catch (FileNotFoundException e) {
                    LOG.warn(e);
                } catch (IOException e) {
                    LOG.warn(e);
                }
            }
        }
    }

    private void putEntry(String key, String file) {
        lruEntries.put(key, file);
        fileCount = lruEntries.size();
        cacheSize += new File(file).length();
    }

    private void trimToLimit() {
        // At most four entries are evicted per call. For example, with 65 files the first pass
        // removes one, and the second pass sees 64 and returns.
        for (int i = 0; i < 4; i++) { // Only trim four times max
            if (fileCount > maxFileCount || cacheSize > maxCacheSize) {
                Map.Entry<String, String> eldest = lruEntries.entrySet().iterator().next();
                File eldestFile = new File(eldest.getValue());
                // The length is read before the delete, because a deleted file reports a length of
                // 0.
                long fileSize = eldestFile.length();
                lruEntries.remove(eldest.getKey());
                eldestFile.delete();
                fileCount = lruEntries.size();
                cacheSize -= fileSize;
            } else {
                return;
            }
        }
    }

    public Bitmap get(String key) {
        synchronized (lruEntries) {
            Bitmap bitmap = null;
            String existingFile = lruEntries.get(key);
            if (existingFile != null) {
                LOG.debug("disk cache hit.");
                // decodeFile returns null when the file has been removed or cannot be decoded, so
                // a hit can still give null.
                bitmap = BitmapFactory.decodeFile(existingFile);
            } else {
                // Might not exist in LRU queue but might be in old disk cache, check disk.
                String file = buildKeyFile(directory, key);
                File cacheFile = new File(file);

                // A file written by an earlier instance is adopted into the map and counted in the
                // size. After that, later lookups find it in the map.
                if (cacheFile.exists()) {
                    // Add to LRU
                    putEntry(key, file);
                    LOG.debug("disk cache hit (existing file).");
                    bitmap = BitmapFactory.decodeFile(file);
                }
                // It is not exists.
            }
            return bitmap;
        }
    }

    public boolean contains(String key) {
        synchronized (lruEntries) {
            // Like get, this adopts a file that exists only on disk, so a later get on that key
            // finds it in the map.
            if (!lruEntries.containsKey(key)) {
                String file = buildKeyFile(directory, key);
                File cacheFile = new File(file);

                if (cacheFile.exists()) {
                    // Add to LRU
                    putEntry(key, file);
                    return true;
                } else {
                    // It is not exists.
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Delete all files in the cache directory, and forget their entries.
     */
    public void clear() {
        synchronized (lruEntries) {
            deleteAllFiles(directory);
            lruEntries.clear();
            fileCount = 0;
            cacheSize = 0;
        }
    }

    private static void deleteAllFiles(File directory) {
        // Only names that start with "cache_" match, so other files in the directory are kept.
        File[] files = directory.listFiles(CACHE_FILTER);
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }

    public static File getDiskCacheFile(Context context, String key) {
        File diskCacheDir = CacheUtils.getDiskCacheDir(context);
        // Because supportsCacheDir is always true, this uses the external cache directory exactly
        // when storage is mounted and that directory is not null. Otherwise it uses the internal
        // cache directory.
        String cachePath = ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !CacheUtils.supportsCacheDir()) && diskCacheDir != null) ? diskCacheDir.getPath()
                : context.getCacheDir().getPath();
        return new File(cachePath + File.separator + key);
    }

    public static File getCacheDirFile(Context context, String key) {
        return new File(context.getCacheDir().getPath() + File.separator + key);
    }

    public static String buildKeyFile(File directory, String key) {
        String value = null;
        try {
            // Asterisks are removed, then the key is URL-encoded into a single file name. For
            // example, "a/b*c" becomes "a/bc", and then "cache_a%2Fbc".
            value = directory.getAbsolutePath() + File.separator + "cache_" + URLEncoder.encode(key.replace("*", ""),
                    "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.warn(e);
        }
        // The result is null only if the UTF-8 encoding is unsupported, which Java guarantees
        // never happens.
        return value;
    }

    public String getFilePath(String key) {
        return buildKeyFile(directory, key);
    }

    /**
     * Change the options used by this cache when storing a Bitmap in cache.
     * 
     * @param compressFormat The file compression type.
     * @param compressQuality A value between 0 - 100, where 0 represents maximum compression and 100 represents best
     */
    public void setCompressOptions(Bitmap.CompressFormat compressFormat, int compressQuality) {
        // The new options only affect bitmaps written after this call. Files already stored keep
        // their format.
        this.compressFormat = compressFormat;
        this.compressQuality = compressQuality;
    }

    private boolean writeBitmap(Bitmap bitmap, String file) throws IOException {
        boolean success = false;

        OutputStream out = null;
        try {
            // An 8 KB buffer batches the compressor's writes to the file.
            out = new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);
            success = bitmap.compress(compressFormat, compressQuality, out);
        } finally {
            if (out != null) {
                // An IOException from close propagates to put, which logs it.
                out.close();
            }
            // A failed write leaves no file that get would later take for an entry.
            if (!success) {
                new File(file).delete();
            }
        }

        return success;
    }
}
