// Stand-in for the Umeng update SDK (not served by any registry): there is no update server, so
// every check reports "no update" and a download reports failure.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Answers version checks with "no update" through the registered listener, posted to the main
 * thread after the calling method has returned.
 */
public class UmengUpdateAgent {

    private static final int STATUS_NO_UPDATE = 1;
    private static final int DOWNLOAD_FAILED = 0;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static UmengUpdateListener updateListener;
    private static UmengDownloadListener downloadListener;

    public static void setDefault() {
        updateListener = null;
        downloadListener = null;
    }

    /**
     * Stored nowhere: this stand-in never shows its own popup.
     */
    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void setDownloadListener(UmengDownloadListener listener) {
        downloadListener = listener;
    }

    public static void update(Context context) {
        reportNoUpdate();
    }

    public static void forceUpdate(Context context) {
        reportNoUpdate();
    }

    /**
     * No package is ever downloaded, so there is no file.
     */
    public static File downloadedFile(Context context, UpdateResponse response) {
        return null;
    }

    public static void startInstall(Context context, File apkFile) {
    }

    public static void startDownload(Context context, UpdateResponse response) {
        final UmengDownloadListener listener = downloadListener;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.OnDownloadEnd(DOWNLOAD_FAILED, null);
                }
            });
        }
    }

    private static void reportNoUpdate() {
        final UmengUpdateListener listener = updateListener;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateReturned(STATUS_NO_UPDATE, null);
                }
            });
        }
    }
}
