package com.ld.order.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ld.order.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Saving bitmaps to files and decoding files at a reduced size.
 */
public class BitmapUtils {

    private static final Logger logger = Logger.forClass(BitmapUtils.class);

    private BitmapUtils() {
    }

    /**
     * Writes the bitmap as a JPEG at full quality. Returns false when it could not be written.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, File file) {
        boolean success = false;
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);
            success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            logger.warn("save bitmap failed. err={}", e.toString());
        } finally {
            IOUtils.closeQuietly(out);
        }
        return success;
    }

    /**
     * Decodes the file with the smallest power-of-two sample size that keeps the pixel count at or
     * below maxNumOfPixels, e.g. a 400x400 image with a limit of 100*100 is sampled by 4.
     *
     * @throws IOException when the file is missing or is not an image
     */
    public static Bitmap decodeSampledBitmap(String path, int maxNumOfPixels) throws IOException {
        if (!new File(path).exists()) {
            throw new IOException("file not found: " + path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + path);
        }

        long pixels = (long) options.outWidth * options.outHeight;
        int sampleSize = 1;
        while (maxNumOfPixels > 0 && pixels / ((long) sampleSize * sampleSize) > maxNumOfPixels) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("decode failed: " + path);
        }
        return bitmap;
    }
}
