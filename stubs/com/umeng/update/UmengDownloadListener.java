// Stand-in for the Umeng update SDK (not served by any registry): the download progress callback.
package com.umeng.update;

/**
 * Receives the progress of an update download. OnDownloadEnd reports result 0 for a failure and
 * 1 for success, with the downloaded file's path.
 */
public interface UmengDownloadListener {

    void OnDownloadStart();

    void OnDownloadUpdate(int progress);

    void OnDownloadEnd(int result, String file);
}
