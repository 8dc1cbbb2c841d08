/*
 * Process-wide holder, set by init and cleared by release, that runs at most one login RequestTask
 * at a time. It forwards that task's start and finish callbacks to every registered listener.
 * Starting a new request cancels the previous task, so only the latest request reports back.
 */
package com.ld.order.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.ld.order.data.model.Result;
import com.ld.order.request.RequestTask.RequestListener;
import com.ld.order.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class RequestManager {

    /**
     * Null until init and again after release; getInstance returns it as is.
     */
    private static RequestManager instance;

    private Context context;
    private RequestTask task;

    private List<RequestListener> listeners = new ArrayList<RequestTask.RequestListener>();
    private RequestListener taskListener = new RequestListener() {
        @Override
        public void onStart() {
            notifyStarted();
        }
        @Override
        public void onFinish(Result result, boolean silent) {
            notifyFinished(result, silent);
        }
    };

    private RequestManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new RequestManager(context);
    }

    public static void release() {
        instance = null;
    }

    public static RequestManager getInstance() {
        return instance;
    }

    public void request(String phone, String password) {
        requestWithMode(phone, password, false);
    }

    public void requestWithMode(String phone, String password, boolean silent) {
        // The old task is cancelled with interruption; its deliverResult checks isCancelled, so a
        // late result from it is dropped.
        cancelTask();
        task = new RequestTask(silent);
        task.setListener(taskListener);
        String deviceId = CommonUtils.getDeviceId(context);
        // From Honeycomb on, plain execute runs tasks one after another, so the thread pool
        // executor is chosen explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone, password, deviceId);
        } else {
            task.execute(phone, password, deviceId);
        }
    }

    public void cancelTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public void addListener(RequestListener listener) {
        // A listener is registered only once; adding it again changes nothing.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RequestListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    private void notifyStarted() {
        for (RequestListener listener : listeners) {
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    private void notifyFinished(Result result, boolean silent) {
        for (RequestListener listener : listeners) {
            if (listener != null) {
                listener.onFinish(result, silent);
            }
        }
    }

}
