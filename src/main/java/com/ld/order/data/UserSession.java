/*
 * Holds the signed-in user for the whole process. create must run before getInstance returns
 * non-null, clear drops it, and setUser keeps the user in memory and persists it through
 * UserPreferences.
 */
package com.ld.order.data;

import com.ld.order.data.model.User;
import com.ld.order.util.UserPreferences;

public class UserSession {
    private static UserSession instance;
    private User user;

    private UserSession() {
    }

    public static void create() {
        instance = new UserSession();
    }

    public static void clear() {
        instance = null;
    }

    public static UserSession getInstance() {
        return instance;
    }

    public void setUser(User user) {
        this.user = user;
        UserPreferences.getInstance().saveUser(user);
    }

    public User getUser() {
        return user;
    }
}
