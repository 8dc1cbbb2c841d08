package com.ld.order.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ld.order.app.OrderApplication;
import com.ld.order.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers: hashing, URL coding, dates, device and version info, and one-time keys kept in
 * the "common" preferences.
 */
public class CommonUtils {

    private static final Logger logger = Logger.forClass(CommonUtils.class);

    private static final String PREFS_NAME = "common";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_ONE_TIME_KEYS = "one_time_keys";

    private CommonUtils() {
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, e.g. "123456" gives
     * "e10adc3949ba59abbe56e057f20f883e". A null input gives null.
     */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            logger.warn("md5 failed. err={}", e.toString());
        } catch (UnsupportedEncodingException e) {
            logger.warn("md5 failed. err={}", e.toString());
        }
        return null;
    }

    /**
     * Lower-case hex MD5 of the file's content, or null when it cannot be read.
     */
    public static String md5File(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            logger.warn("md5 file failed. err={}", e.toString());
        } catch (IOException e) {
            logger.warn("md5 file failed. err={}", e.toString());
        } finally {
            IOUtils.closeQuietly(in);
        }
        return null;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * UTF-8 URL encoding; null stays null.
     */
    public static String urlEncode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.warn("encode failed. err={}", e.toString());
            return text;
        }
    }

    /**
     * Reverses urlEncode; null stays null, and text that cannot be decoded is returned as it is.
     */
    public static String urlDecode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.warn("decode failed. err={}", e.toString());
        } catch (IllegalArgumentException e) {
            logger.warn("decode failed. err={}", e.toString());
        }
        return text;
    }

    /**
     * The number in text, or 0 while it holds none, as a lone "." or "-" typed into a number field.
     */
    public static float toFloat(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * As toFloat, for whole numbers.
     */
    public static int toInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Parses text with the pattern. Text that does not match gives the current time.
     */
    public static Calendar parseDate(String pattern, String text) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            calendar.setTime(format.parse(text));
        } catch (ParseException e) {
            logger.warn("parse date failed. text={}", text);
        }
        return calendar;
    }

    /**
     * A new random id for a synced row, e.g. "3f2504e0-4f89-11d3-9a0c-0305e82c3301".
     */
    public static String createRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The telephony device id when readable, otherwise the ANDROID_ID of the device.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                deviceId = tm.getDeviceId();
            }
        } catch (SecurityException e) {
            logger.debug("device id not readable. err={}", e.toString());
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * versionName of the installed package, or "" when it is unknown.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.warn(e);
            return null;
        }
    }

    /**
     * True when the installed versionCode differs from the one stored on the last check, i.e. on
     * the first run after install or update. The current code is stored, so later calls in the
     * same version return false.
     */
    public static boolean checkVersionUpdated(Context context) {
        PackageInfo info = getPackageInfo(context);
        int current = info != null ? info.versionCode : 0;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int stored = prefs.getInt(KEY_VERSION_CODE, -1);
        if (stored != current) {
            prefs.edit().putInt(KEY_VERSION_CODE, current).commit();
            return true;
        }
        return false;
    }

    /**
     * Stores a one-time key. Returns true only for the call that added it, so e.g.
     * addIfAbsent("SlidingMenu.show") is true once per install.
     */
    public static boolean addIfAbsent(String key) {
        SharedPreferences prefs = OrderApplication.instance.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        Set<String> keys = prefs.getStringSet(KEY_ONE_TIME_KEYS, null);
        if (keys != null && keys.contains(key)) {
            return false;
        }
        // The stored set must not be modified in place, so a copy is written back.
        Set<String> newKeys = keys != null ? new HashSet<String>(keys) : new HashSet<String>();
        newKeys.add(key);
        prefs.edit().putStringSet(KEY_ONE_TIME_KEYS, newKeys).commit();
        return true;
    }
}
