/*
 * Lets the user choose a password after phone verification and registers the account in the
 * background. The nickname and phone come from the fragment arguments. The finish menu item checks
 * that the two password fields match and then starts a RegisterTask. A successful reply stores the
 * user in UserSession and calls AppManager.finishAll.
 */
package com.ld.order.reg;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ld.order.BaseFragment;
import com.ld.order.R;
import com.ld.order.app.AppManager;
import com.ld.order.data.UserApi;
import com.ld.order.data.UserSession;
import com.ld.order.data.model.Result;
import com.ld.order.log.Logger;
import com.ld.order.util.CommonUtils;

public class SetPasswordFragment extends BaseFragment {
    private static final Logger logger = Logger.forClass(SetPasswordFragment.class);

    private EditText passwordInput;
    private EditText confirmInput;
    /**
     * The password is set only after validatePasswords succeeds, and the task reads it on its
     * worker thread.
     */
    private String password;
    private String userName;
    private String phone;
    private RegisterTask registerTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userName = getArguments().getString("user_name");
        phone = getArguments().getString("phone");
        setTitleRes(R.string.password01);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask never calls onPostExecute, so a reply that arrives after this
        // point is not delivered.
        cancelRegisterTask();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, Menu.NONE, 0, R.string.finish).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (validatePasswords()) {
            submitRegistration();
        }
        return true;
    }

    private void initViews() {
        passwordInput = findView(R.id.et_pwd01);
        confirmInput = findView(R.id.et_pwd02);
    }

    private boolean validatePasswords() {
        boolean valid = false;
        String pwd = passwordInput.getText().toString().trim();
        String confirm = confirmInput.getText().toString().trim();
        // Both inputs are trimmed before they are compared, so leading and trailing spaces never
        // become part of the password.
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入密码", Toast.LENGTH_SHORT);
        } else if (TextUtils.isEmpty(confirm)) {
            showToast("请输入确认密码", Toast.LENGTH_SHORT);
        } else if (!pwd.equals(confirm)) {
            showToast("密码不一致，请重新输入", Toast.LENGTH_SHORT);
        } else {
            password = pwd;
            valid = true;
        }
        return valid;
    }

    private void submitRegistration() {
        // Any running task is cancelled first, so only the newest submission can deliver a result.
        cancelRegisterTask();
        registerTask = new RegisterTask();
        // From Honeycomb on, plain execute runs tasks one at a time on a shared serial executor;
        // the thread pool lets this task start without waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            registerTask.execute();
        }
    }

    private void cancelRegisterTask() {
        if (registerTask != null) {
            registerTask.cancel(true);
            registerTask = null;
        }
    }

    private class RegisterTask extends AsyncTask<Void, Void, Result> {

        @Override
        protected void onPreExecute() {
            showLoadingRes(R.string.registing);
        }

        protected Result doRegister(Void... params) {
            // This runs on the worker thread, and the device id is read from the activity at that
            // moment.
            return UserApi.getInstance().register(userName, phone, password, CommonUtils.getDeviceId(getActivity()));
        }

        @Override
        protected Result doInBackground(Void... params) {
            return doRegister(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            onRegisterResult(result);
        }

        protected void onRegisterResult(Result result) {
            // A cancelled task returns here before it touches the loading dialog or shows a toast.
            if (isCancelled()) {
                return;
            }
            dismissLoading();
            if (null == result) {
                showToastRes(R.string.regist_failed, Toast.LENGTH_SHORT);
            } else {
                // Only code 200 counts as success, and the server message in result.msg is shown
                // in either case.
                if (result.code == 200) {
                    UserSession.getInstance().setUser(result.user);
                    AppManager.getInstance().finishAll();
                }
                showToast(result.msg, Toast.LENGTH_SHORT);
            }
        }

    }
}
