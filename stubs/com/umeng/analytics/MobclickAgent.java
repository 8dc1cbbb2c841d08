// Stand-in for the Umeng analytics SDK (not served by any registry): the calls this app makes,
// which record nothing.
package com.umeng.analytics;

import android.content.Context;

/**
 * Accepts the app's session and page calls and records nothing.
 */
public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }
}
