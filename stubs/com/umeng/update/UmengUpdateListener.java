// Stand-in for the Umeng update SDK (not served by any registry): the check result callback.
package com.umeng.update;

/**
 * Receives the result of a version check. updateStatus is 0 for an available update (response
 * describes it), 1 for no update and 3 for a failed check; response is null unless 0.
 */
public interface UmengUpdateListener {

    void onUpdateReturned(int updateStatus, UpdateResponse response);
}
