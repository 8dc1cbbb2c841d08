/*
 * A process-wide singleton forwards each connectivity-change broadcast to its listeners. init
 * creates the instance and registers the receiver, and release unregisters it, clears the
 * listeners and drops the instance, so getInstance returns null before init and after release. At
 * each broadcast the receiver asks ConnectivityManager for the active network and hands the result
 * through notifyListeners to each listener, in the order they were added.
 */
package com.ld.order.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ld.order.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches connectivity broadcasts and tells the registered listeners the active network, which is
 * null while there is none. init (from OrderApplication) registers the receiver.
 */
public class NetworkMonitor {

    private static final Logger logger = Logger.forClass(NetworkMonitor.class);

    /**
     * Null before init and after release.
     */
    private static NetworkMonitor instance;

    public interface NetworkListener {
        public void onNetworkChanged(NetworkInfo networkInfo);
    }

    private Context context;
    private List<NetworkListener> listeners = new ArrayList<NetworkListener>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // When the system service is missing, listeners get null, the same as when there is no
            // active network.
            NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
            logger.debug("network changed. info={}", networkInfo);
            notifyListeners(networkInfo);
        }
    };

    private NetworkMonitor(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // The application context is stored and registered on, so the registration lasts with the
        // process rather than with the caller's activity.
        instance = new NetworkMonitor(context.getApplicationContext());
        instance.context.registerReceiver(instance.receiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void release() {
        if (instance != null) {
            // The receiver is unregistered from the same context it was registered on. Calling
            // release without init does nothing because of the null check.
            instance.context.unregisterReceiver(instance.receiver);
            instance.listeners.clear();
            instance = null;
        }
    }

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public void addListener(NetworkListener listener) {
        // Membership uses equals. A listener added twice is kept once, so it is told once per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    private void notifyListeners(NetworkInfo networkInfo) {
        // A copy, so a listener may remove itself while being told.
        List<NetworkListener> copy = new ArrayList<NetworkListener>(listeners);
        for (NetworkListener listener : copy) {
            // Listeners run on the receiver's thread. For a receiver registered without a handler,
            // that is the main thread.
            listener.onNetworkChanged(networkInfo);
        }
    }
}
