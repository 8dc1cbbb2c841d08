package com.ld.order.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ld.order.data.model.User;

/**
 * The signed-in account's stored credentials and the user's settings, kept in the "user"
 * preferences. init must run (from OrderApplication) before getInstance is used.
 */
public class UserPreferences {

    private static final String PREFS_NAME = "user";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_AUTO_SYNC = "auto_sync";

    private static UserPreferences instance;

    private SharedPreferences prefs;

    private UserPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new UserPreferences(context.getApplicationContext());
    }

    public static UserPreferences getInstance() {
        return instance;
    }

    /**
     * Stores the user's phone and (already hashed) password for auto-login. A null user, as on
     * logout, clears both.
     */
    public void saveUser(User user) {
        SharedPreferences.Editor editor = prefs.edit();
        if (user != null) {
            editor.putString(KEY_PHONE, user.phone);
            editor.putString(KEY_PASSWORD, user.password);
        } else {
            editor.remove(KEY_PHONE);
            editor.remove(KEY_PASSWORD);
        }
        editor.commit();
    }

    /**
     * Stores the password exactly as given, with no further hashing.
     */
    public void savePlainPassword(String password) {
        prefs.edit().putString(KEY_PASSWORD, password).commit();
    }

    public String getPhone() {
        return prefs.getString(KEY_PHONE, null);
    }

    /**
     * The stored password hash, sent as it is by the login request.
     */
    public String getPassword() {
        return prefs.getString(KEY_PASSWORD, null);
    }

    /**
     * Auto-sync is on until the user turns it off.
     */
    public boolean isAutoSync() {
        return prefs.getBoolean(KEY_AUTO_SYNC, true);
    }

    public void setAutoSync(boolean autoSync) {
        prefs.edit().putBoolean(KEY_AUTO_SYNC, autoSync).commit();
    }
}
