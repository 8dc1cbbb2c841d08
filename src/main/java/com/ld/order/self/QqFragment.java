/*
 * Edits the user's QQ number. onCreate copies user.qq into the qq field, bindViews pre-fills the
 * edit box with it, and a save click requires non-empty trimmed input. If that input differs from
 * user.qq, a QqSaveTask shows a loading dialog, calls UserApi.updateQq in the background and, on a
 * 200 code, stores the value in user and goes back. An unchanged value goes back at once with no
 * request. qq is the shared value between the click and the background call, and saveTask holds at
 * most one task.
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

public class QqFragment extends UserFragment {

    private static final Logger logger = Logger.forClass(QqFragment.class);

    private QqSaveTask saveTask;

    private EditText qqEdit;
    private Button saveButton;

    /**
     * Starts as user.qq and is replaced by the trimmed input once it is validated; the task sends
     * this value.
     */
    private String qq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (user != null) {
            // Left null when there is no user, so nothing is pre-filled.
            qq = user.qq;
        }
        setTitle("QQ号");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qq, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelSaveTask();
    }

    private void bindViews() {
        qqEdit = findView(R.id.et_qq);
        if (!TextUtils.isEmpty(qq)) {
            qqEdit.setText(qq);
            // Moves the cursor to the end of the pre-filled number.
            qqEdit.setSelection(qq.length());
        }
        saveButton = findView(R.id.btn_save);
        saveButton.setOnClickListener(saveClickListener);
    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validateQqInput()) {
                // Unchanged input, such as " 12345 " when user.qq is "12345", closes the screen
                // without a request.
                if (isQqChanged()) {
                    startSave();
                } else {
                    goBack();
                }
            }
        }
    };

    private boolean validateQqInput() {
        boolean validated = false;
        String tempQq = qqEdit.getText().toString().trim();
        if (TextUtils.isEmpty(tempQq)) {
            showToast("请输入QQ号", Toast.LENGTH_SHORT);
        } else {
            // Stored before the change check, so isQqChanged compares the new input with user.qq.
            qq = tempQq;
            validated = true;
        }
        return validated;
    }

    private boolean isQqChanged() {
        return !qq.equals(user.qq);
    }

    private void startSave() {
        // Cancels any earlier task first, then runs on the thread pool from Honeycomb on so the
        // request does not wait on the serial queue.
        cancelSaveTask();
        saveTask = new QqSaveTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            saveTask.execute();
        }
    }

    private void cancelSaveTask() {
        if (saveTask != null) {
            // Interrupts the running thread if possible and drops the reference so a new task can
            // be made.
            saveTask.cancel(true);
            saveTask = null;
        }
    }

    private class QqSaveTask extends AsyncTask<Void, Void, Result> {
        @Override
        protected void onPreExecute() {
            showLoading("正在保存...");
        }

        @Override
        protected Result doInBackground(Void... params) {
            return requestQqChange();
        }

        @Override
        protected void onPostExecute(Result result) {
            onQqSaved(result);
        }

        protected Result requestQqChange() {
            return UserApi.getInstance().updateQq(user.id, qq);
        }

        protected void onQqSaved(Result result) {
            // A cancelled task leaves the UI alone, since the fragment may already be destroyed.
            if (!isCancelled()) {
                dismissLoading();
                if (result != null) {
                    // Only code 200 updates user.qq and goes back; result.msg is shown in both
                    // outcomes, and a null result shows a fixed failure message.
                    if (result.code == 200) {
                        user.qq = qq;
                        goBack();
                    }
                    showToast(result.msg, Toast.LENGTH_SHORT);
                } else {
                    showToast("保存失败", Toast.LENGTH_SHORT);
                }
            }
        }
    }
}
