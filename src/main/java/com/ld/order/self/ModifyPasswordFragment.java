/*
 * Lets the signed-in user change their password. A commit click runs validatePasswordInput, which
 * checks the three fields in order and compares the MD5 of the old password with user.password.
 * Only when that passes does submitPassword start a PasswordSaveTask. The task shows a loading
 * dialog, calls UserApi.changePassword off the UI thread and, on a 200 code, updates user.password
 * and the stored preference, then leaves the screen. newPassword carries the validated value from
 * the click to the background call, and saveTask holds at most one task, which is cancelled when
 * the fragment is destroyed.
 */
package com.ld.order.self;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ld.order.R;
import com.ld.order.UserFragment;
import com.ld.order.data.UserApi;
import com.ld.order.data.model.Result;
import com.ld.order.log.Logger;
import com.ld.order.util.CommonUtils;
import com.ld.order.util.UserPreferences;

public class ModifyPasswordFragment extends UserFragment {

    private static final Logger logger = Logger.forClass(ModifyPasswordFragment.class);

    private PasswordSaveTask saveTask;

    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;
    private Button commitButton;

    /**
     * Set only after validation passes; the background task reads it, so it must be assigned
     * before submitPassword runs.
     */
    private String newPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("密码");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_modify_pwd, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fields and the commit listener are wired only here, so they stay null until this
        // callback has run.
        bindViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a save that is still running, so its result does not drive the UI of a fragment
        // that is gone.
        cancelSaveTask();
    }

    private void bindViews() {
        oldPwdEdit = findView(R.id.et_old_pwd);
        newPwdEdit = findView(R.id.et_pwd01);
        confirmPwdEdit = findView(R.id.et_pwd02);
        commitButton = findView(R.id.btn_commit);
        commitButton.setOnClickListener(commitListener);
    }

    private View.OnClickListener commitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validatePasswordInput()) {
                submitPassword();
            }
        }
    };

    private void submitPassword() {
        // Cancelling first keeps one request at a time; a second valid click while saving replaces
        // the earlier task.
        cancelSaveTask();
        saveTask = new PasswordSaveTask();
        // From Honeycomb on, plain execute() runs tasks one after another on a shared serial
        // queue, so the thread pool lets this request run without waiting behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            saveTask.execute();
        }
    }

    private void cancelSaveTask() {
        if (saveTask != null) {
            // true allows the running thread to be interrupted; clearing the field lets a later
            // submit start fresh.
            saveTask.cancel(true);
            saveTask = null;
        }
    }

    /**
     * Checks stop at the first failure, show one toast and return false; input is trimmed, so "  "
     * counts as empty and " abc " equals "abc".
     */
    private boolean validatePasswordInput() {
        boolean validated = false;
        String oldPwd = oldPwdEdit.getText().toString().trim();
        String newPwd = newPwdEdit.getText().toString().trim();
        String confirmPwd = confirmPwdEdit.getText().toString().trim();

        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入当前密码", Toast.LENGTH_SHORT);
        } else if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码", Toast.LENGTH_SHORT);
        } else if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请确认新密码", Toast.LENGTH_SHORT);
        } else if (!newPwd.equals(confirmPwd)) {
            // Example: new "abc" and confirm "abd" fail here, before any hashing is done.
            showToast("新密码不一致，请重新输入", Toast.LENGTH_SHORT);
        } else {
            // the stored password is kept as an MD5 hash
            String oldpwdMd5 = CommonUtils.md5(oldPwd);
            if (!oldpwdMd5.equals(user.password)) {
                showToast("当前密码不正确，请重新输入", Toast.LENGTH_SHORT);
            } else {
                newPassword = newPwd;
                validated = true;
            }
        }
        return validated;
    }

    private class PasswordSaveTask extends AsyncTask<Void, Void, Result> {
        @Override
        protected void onPreExecute() {
            showLoading("正在保存...");
        }

        @Override
        protected Result doInBackground(Void... params) {
            return requestPasswordChange();
        }

        @Override
        protected void onPostExecute(Result result) {
            onPasswordSaved(result);
        }

        protected Result requestPasswordChange() {
            return UserApi.getInstance().changePassword(user.id, user.password, newPassword);
        }

        protected void onPasswordSaved(Result result) {
            // Nothing is touched after cancellation, since the fragment may already be destroyed.
            if (!isCancelled()) {
                dismissLoading();
                if (result != null) {
                    // Only code 200 counts as success; user.password becomes the MD5 of the new
                    // password, so the next change compares against it, and the screen closes. The
                    // server's msg is shown for success and failure alike.
                    if (result.code == 200) {
                        user.password = CommonUtils.md5(newPassword);
                        UserPreferences.getInstance().savePlainPassword(user.password);
                        goBack();
                    }
                    showToast(result.msg, Toast.LENGTH_SHORT);

                } else {
                    // A null result gets a fixed failure message instead of result.msg.
                    showToast("保存失败", Toast.LENGTH_SHORT);
                }
            }
        }
    }
}
