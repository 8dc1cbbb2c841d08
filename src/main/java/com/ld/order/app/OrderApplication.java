package com.ld.order.app;

import android.app.Application;

import com.ld.order.cache.CacheUtils;
import com.ld.order.cache.DiskCache;
import com.ld.order.cache.ImageCache;
import com.ld.order.data.UserSession;
import com.ld.order.db.AreaDatabase;
import com.ld.order.db.DatabaseHelper;
import com.ld.order.log.Logger;
import com.ld.order.request.RequestManager;
import com.ld.order.server.SyncManager;
import com.ld.order.util.NetworkMonitor;
import com.ld.order.util.UserPreferences;

/**
 * Sets up the process-wide singletons and holds the shared image cache.
 */
public class OrderApplication extends Application {

    private static final Logger logger = Logger.forClass(OrderApplication.class);

    /**
     * Disk part of the image cache, in bytes.
     */
    private static final long DISK_CACHE_SIZE = 1024 * 1024 * 5; // 5MB

    public static OrderApplication instance;

    private ImageCache imageCache;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        logger.info("onCreate.");

        CacheUtils.disableKeepAliveOnOldDevices();

        // Preferences first: UserSession.setUser writes through them.
        UserPreferences.init(this);

        // The order database must exist before any DAO, and SyncManager builds DAOs.
        DatabaseHelper.init(this);
        AreaDatabase.init(this);

        UserSession.create();
        RequestManager.init(this);
        SyncManager.init(this);

        DiskCache diskCache = DiskCache.openQuietly(this,
                DiskCache.getDiskCacheFile(this, "images"), DISK_CACHE_SIZE);
        imageCache = new ImageCache(diskCache);

        AppManager.getInstance();

        NetworkMonitor.init(this);
    }

    /**
     * Also called by the app itself to exit: closes the kept activities and releases the
     * singletons.
     */
    @Override
    public void onTerminate() {
        logger.info("onTerminate.");

        AppManager.getInstance().finishAll();

        NetworkMonitor.release();
        RequestManager.getInstance().cancelTask();
        RequestManager.release();
        SyncManager.release();
        UserSession.clear();
        AreaDatabase.release();
        DatabaseHelper.release();

        super.onTerminate();
    }

    public ImageCache getImageCache() {
        return imageCache;
    }
}
