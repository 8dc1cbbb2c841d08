/*
 * Wraps android.util.Log with a tag per class, and each call first checks a static switch.
 * Messages passed with parameters use {} placeholders, which are filled in order through
 * String.format.
 */
package com.ld.order.log;

import android.text.TextUtils;
import android.util.Log;

public class Logger {
    /**
     * Private and never assigned in this class, so it stays false and every method below returns
     * without logging.
     */
    private static boolean enabled = false;

    private String tag = "log";

    private Logger() {
    }

    public static Logger forClass(Class<?> clazz) {
        Logger logger = new Logger();
        // The tag is the class's simple name; forClass(CustomerAdapter.class) logs under
        // "CustomerAdapter".
        logger.tag = clazz.getSimpleName();
        return logger;
    }

    public void debug(String msg, Object... params) {
        if (enabled) {
            Log.d(tag, format(msg, params));
        }
    }

    public void debug(Object msg) {
        if (enabled) {
            Log.d(tag, msg.toString());
        }
    }

    public void info(String msg, Object... params) {
        if (enabled) {
            Log.i(tag, format(msg, params));
        }
    }

    public void info(Object msg) {
        if (enabled) {
            Log.i(tag, msg.toString());
        }
    }

    public void warn(String msg, Object... params) {
        if (enabled) {
            Log.w(tag, format(msg, params));
        }
    }

    public void warn(Object msg) {
        if (enabled) {
            Log.w(tag, msg.toString());
        }
    }

    public void error(String msg, Object... params) {
        if (enabled) {
            Log.e(tag, format(msg, params));
        }
    }

    public void error(Object msg) {
        if (enabled) {
            // A Throwable is printed with printStackTrace and is not logged under this tag.
            if (msg != null && (msg instanceof Throwable)) {
                ((Throwable) msg).printStackTrace();
            } else {
                Log.e(tag, msg.toString());
            }
        }
    }

    // Replaces each "{}" placeholder with "%s"; messages without one are logged as empty
    private String format(String msg, Object... params) {
        // Example: "saved {} of {}" with 3 and 5 becomes "saved %s of %s" and then "saved 3 of 5".
        if (!TextUtils.isEmpty(msg) && msg.contains("{}")) {
            msg = msg.replace("{}", "%s");
            return String.format(msg, params);
        }
        return "";
    }
}
