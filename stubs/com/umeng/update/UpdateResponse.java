// Stand-in for the Umeng update SDK (not served by any registry): the update description passed
// to UmengUpdateListener.
package com.umeng.update;

/**
 * Describes an available update.
 */
public class UpdateResponse {

    public String version;

    public String updateLog;
}
