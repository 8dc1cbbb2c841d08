package com.ld.order.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.ld.order.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Loads images by URL into ImageViews: from the image cache when present, otherwise downloaded in
 * the background, cached, and set on the main thread.
 */
public class DataManager {

    private static final Logger logger = Logger.forClass(DataManager.class);

    private static final int FADE_IN_TIME = 200;

    private ImageCache imageCache;
    private int loadingImageRes = 0;
    private boolean fadeIn = true;

    private DataManager() {
    }

    /**
     * The context is not kept; each caller gets its own manager.
     */
    public static DataManager create(Context context) {
        return new DataManager();
    }

    /**
     * Without a cache every load downloads again.
     */
    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    /**
     * Drawable shown while an image is loading; 0 leaves the view's current image.
     */
    public void setLoadingImage(int resId) {
        this.loadingImageRes = resId;
    }

    /**
     * Whether a loaded (not memory-cached) image fades in; on by default.
     */
    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /**
     * A memory hit is set at once. Otherwise the view shows the loading image until the bitmap
     * arrives; if the view was asked for another URL meanwhile, the late bitmap is dropped.
     */
    public void loadImage(String url, ImageView imageView) {
        if (url == null || imageView == null) {
            return;
        }

        Bitmap bitmap = imageCache != null ? imageCache.getFromMemory(url) : null;
        imageView.setTag(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        if (loadingImageRes != 0) {
            imageView.setImageResource(loadingImageRes);
        }

        LoadTask task = new LoadTask(url, imageView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    private Bitmap download(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(6 * 1000);
            conn.setReadTimeout(30 * 1000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.warn("download failed. url={}, code={}", url, conn.getResponseCode());
                return null;
            }
            in = conn.getInputStream();
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            logger.warn("download failed. url={}, err={}", url, e.toString());
            return null;
        } finally {
            IOUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {

        private final String url;
        private final ImageView imageView;

        public LoadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = imageCache != null ? imageCache.get(url) : null;
            if (bitmap == null) {
                bitmap = download(url);
                if (bitmap != null && imageCache != null) {
                    imageCache.put(url, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null || !url.equals(imageView.getTag())) {
                return;
            }
            imageView.setImageBitmap(bitmap);
            if (fadeIn) {
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(FADE_IN_TIME);
                imageView.startAnimation(animation);
            }
        }
    }
}
