package com.ld.order.app;

import android.app.Activity;

import com.ld.order.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the running activities that registered themselves, so a flow can close them together.
 */
public class AppManager {

    private static final Logger logger = Logger.forClass(AppManager.class);

    private static AppManager instance;

    private final List<Activity> activities = new ArrayList<Activity>();

    private AppManager() {
    }

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * Adding an activity that is already kept does nothing.
     */
    public void addActivity(Activity activity) {
        if (activity != null && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every kept activity and forgets them all.
     */
    public void finishAll() {
        // A copy, since removeActivity may run while finishing.
        List<Activity> copy = new ArrayList<Activity>(activities);
        activities.clear();
        for (Activity activity : copy) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        logger.debug("finished {} activities.", copy.size());
    }
}
