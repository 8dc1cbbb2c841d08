package com.ld.order;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ld.order.app.AppManager;
import com.ld.order.app.OrderApplication;
import com.ld.order.cache.DataManager;
import com.ld.order.data.UserSession;
import com.ld.order.log.Logger;
import com.ld.order.request.RequestManager;
import com.ld.order.server.SyncManager;
import com.ld.order.util.NetworkMonitor;
import com.ld.order.util.UserPreferences;
import com.ld.order.widget.LoadingDialog;
import com.ld.order.widget.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * The base fragment class for all fragments etc.
 */
public abstract class BaseFragment extends SherlockFragment {

    private static final Logger logger = Logger.forClass(BaseFragment.class);

    /**
     * Lazily created data manager bound to the shared image cache.
     */
    private DataManager dataManager;

    /**
     * Receiver of the application's update broadcasts.
     */
    private UpdateReceiver updateReceiver;

    /**
     * Loading dialog, shown while requests are running.
     */
    private LoadingDialog loadingDialog;

    /**
     * Number of showLoading calls not yet matched by dismissLoading. The shared dialog closes only
     * when this returns to 0.
     */
    private int loadingCount = 0;

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            onDialogDismissed();
        }
    };

    /**
     * Registered in onResume and removed in onPause, so only resumed fragments react. Every
     * resumed instance holds its own listener, so each may start a login or sync for the same
     * change.
     */
    private NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(NetworkInfo networkInfo) {

            // A null NetworkInfo is ignored.
            if (networkInfo != null) {

                // if not logged in, log in again; otherwise sync data immediately.
                UserSession session = UserSession.getInstance();
                // With no session user, a new login starts only when both the stored phone and
                // password are non-empty.
                if (session.getUser() == null) {

                    final String phone = UserPreferences.getInstance().getPhone();
                    final String password = UserPreferences.getInstance().getPassword();

                    if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
                        RequestManager requestManager = RequestManager.getInstance();
                        requestManager.requestWithMode(phone, password, true);
                    }

                } else {

                    UserPreferences preferences = UserPreferences.getInstance();
                    if (preferences.isAutoSync()) {
                        SyncManager.getInstance().syncAllForced();
                    }

                }

            }

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        logger.debug("onAttach. [{}]", getClass().getSimpleName());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("onCreate. [{}]", getClass().getSimpleName());

        setupActionBar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        logger.debug("onActivityCreated. [{}]", getClass().getSimpleName());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView. [{}]", getClass().getSimpleName());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        logger.debug("onStart. [{}]", getClass().getSimpleName());

    }

    @Override
    public void onResume() {
        super.onResume();

        logger.debug("onResume. [{}]", getClass().getSimpleName());

        MobclickAgent.onPageStart(getClass().getSimpleName());
        // Paired with removeListener in onPause. The page start and end calls likewise bracket
        // each resumed period.
        NetworkMonitor.getInstance().addListener(networkListener);

    }

    @Override
    public void onPause() {
        super.onPause();

        logger.debug("onPause. [{}]", getClass().getSimpleName());

        NetworkMonitor.getInstance().removeListener(networkListener);
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();

        logger.debug("onStop. [{}]", getClass().getSimpleName());

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        logger.debug("onDestroyView. [{}]", getClass().getSimpleName());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logger.debug("onDestroy. [{}]", getClass().getSimpleName());
        // A loading dialog still open would leak its window with the destroyed screen.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        logger.debug("onDetach. [{}]", getClass().getSimpleName());

    }

    /**
     * Get the ActionBar instance of the host.
     * @return the ActionBar instance
     */
    protected ActionBar getSherlockActionBar() {
        // The host must be a SherlockFragmentActivity, or the cast throws ClassCastException.
        return ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Customize the ActionBar. The sub-classes which want
     * to customize the ActionBar should override this method.
     */
    protected void setupActionBar() {
        ActionBar actionBar = getSherlockActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);

            // The options menu is enabled only when the host has an action bar.
            setHasOptionsMenu(true);
        }
    }

    /**
     * Find views. It depends on the views existed in the content view.
     *
     * @param id the view id
     * @return the view with the given id
     */
    @SuppressWarnings("unchecked")
    protected final <T extends View> T findView(int id) {
        // Usable only while the view exists, between onCreateView and onDestroyView; otherwise
        // getView() returns null.
        return (T) getView().findViewById(id);
    }

    protected void setTitle(CharSequence title) {
        ActionBar actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    protected void setTitleRes(int resId) {
        setTitle(getString(resId));
    }

    /**
     * Finish the fragment and return to the parent view: pops the back stack,
     * or finishes the activity when the back stack is empty.
     */
    protected void goBack() {
        logger.debug("finish.");

        if (getFragmentManager().getBackStackEntryCount() > 0) {

            getFragmentManager().popBackStack();

        } else {

            getActivity().finish();
        }
    }

    protected void showToast(CharSequence text, int duration) {
        FragmentActivity activity = getActivity();
        // No toast is shown while the fragment is detached from its activity.
        if (activity != null) {
            ToastUtils.showToast(activity, text, duration);
        }
    }

    protected void showToastRes(int resId, int duration) {
        showToast(getString(resId), duration);
    }

    protected void showLoadingRes(int resId) {
        showLoading(getString(resId));
    }

    protected void showLoading(String text) {

        // The message is applied only when the dialog is built. Later calls while it is open keep
        // the first text but still raise the count.
        if (loadingDialog == null) {
            LoadingDialog.DialogBuilder builder = new LoadingDialog.DialogBuilder(getActivity());
            builder
                .setMessage(text);
            loadingDialog = builder.build();
            loadingDialog.setOnDismissListener(dismissListener);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        loadingDialog.show();

        loadingCount++;
    }

    protected boolean dismissLoading() {
        boolean dismissed = false;

        // Example: two showLoading calls followed by one dismissLoading leave the count at 1 and
        // the dialog open. The second dismissLoading closes it and returns true. An unmatched
        // call, as for an SMS code request, leaves the count at 0.
        if (loadingCount > 0) {
            loadingCount--;
        }

        if (loadingDialog != null && loadingCount == 0) {
            loadingDialog.dismiss();
            // Cleared so that the next showLoading builds a dialog with its new message.
            loadingDialog = null;
            dismissed = true;
        }

        return dismissed;
    }

    /**
     * When loading dialog is dismissed, notify
     * the sub-classes for performing any operations.
     */
    protected void onDialogDismissed() {

    }

    /**
     * Called when this fragment should perform a return to the "Main" page.
     */
    protected void returnToMain() {

        // Clear all previous activities.
        AppManager.getInstance().finishAll();

        // Go back to the "Main".
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);

    }

    public DataManager getDataManager() {
        if (dataManager == null) {
            // Created on first use and kept afterwards. That first call needs an attached
            // activity.
            dataManager = DataManager.create(getActivity());

            dataManager.setImageCache(OrderApplication.instance.getImageCache());
        }

        return dataManager;
    }

    /**
     * Inner class receiving the update broadcasts.
     */
    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDataUpdated();
        }
    }

    /**
     * Register a Broadcast receiver to receive
     * the application's update broadcasts.
     */
    protected void registerUpdateReceiver() {
        // Each call creates a new receiver, and unregisterUpdateReceiver removes only the latest
        // one, so calls must be paired one to one.
        updateReceiver = new UpdateReceiver();

        IntentFilter filter = new IntentFilter();
        // Only this custom action is received; the receiver does not listen to connectivity
        // broadcasts.
        filter.addAction("com.ld.order.ACTION_UPDATE");

        getActivity().registerReceiver(updateReceiver, filter);
    }

    protected void unregisterUpdateReceiver() {
        // Call only after registerUpdateReceiver, and while attached to the same activity.
        getActivity().unregisterReceiver(updateReceiver);
    }

    /**
     * Notified when the receiver catches an update broadcast.
     * Sub-classes might need to override it.
     */
    protected void onDataUpdated() {

    }

}
