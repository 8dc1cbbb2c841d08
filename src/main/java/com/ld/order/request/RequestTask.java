/*
 * Background login call. onPreExecute reports start, and doInBackground calls UserApi login with
 * phone, password and device id in that order. onPostExecute hands the result and the silent flag
 * to the listener unless the task was cancelled.
 */
package com.ld.order.request;

import android.os.AsyncTask;

import com.ld.order.data.UserApi;
import com.ld.order.data.model.Result;

public class RequestTask extends AsyncTask<String, Object, Result> {

    private boolean silent;

    public interface RequestListener {
        public void onStart();
        public void onFinish(Result result, boolean silent);
    }

    /**
     * Must be set before execute, or onStart is not reported.
     */
    private RequestListener listener;

    public RequestTask(boolean silent) {
        this.silent = silent;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected Result doInBackground(String... params) {
        return fetchResult(params);
    }

    @Override
    protected void onPostExecute(Result result) {
        deliverResult(result);
    }

    protected Result fetchResult(String... params) {
        return UserApi.getInstance().login(params[0], params[1], params[2]);
    }

    protected void deliverResult(Result result) {
        if (!isCancelled() && listener != null) {
            listener.onFinish(result, silent);
        }
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

}
