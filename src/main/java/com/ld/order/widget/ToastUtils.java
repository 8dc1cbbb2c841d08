/*
 * Wraps Toast.makeText and show in one static call. The private constructor prevents instances.
 */
package com.ld.order.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts. duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
 */
public class ToastUtils {

    private ToastUtils() {
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

}
