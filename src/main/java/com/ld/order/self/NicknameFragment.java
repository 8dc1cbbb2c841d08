/*
 * Edits the user's nickname. onCreate copies user.nickname into the nickname field, bindViews
 * pre-fills the edit box with it, and a save click trims and validates the input. A non-empty
 * value that differs from user.nickname starts a NicknameSaveTask, while an unchanged one just
 * goes back with no request. The task shows a loading dialog, calls UserApi.updateNickname in the
 * background and, on a 200 code, writes the new name into user and leaves. The click handler and
 * the background call share the nickname field, and saveTask holds at most one task.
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

public class NicknameFragment extends UserFragment {

    private static final Logger logger = Logger.forClass(NicknameFragment.class);

    private NicknameSaveTask saveTask;

    private EditText nicknameEdit;
    private Button saveButton;

    /**
     * Holds the starting value, then the trimmed input once it is validated; the save task sends
     * whatever it holds when it runs.
     */
    private String nickname;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no user, the field stays null and the edit box is left empty.
        if (user != null) {
            nickname = user.nickname;
        }
        setTitle("昵称");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nickname, container, false);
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
        nicknameEdit = findView(R.id.et_nickname);
        if (!TextUtils.isEmpty(nickname)) {
            nicknameEdit.setText(nickname);
            // Puts the cursor after the pre-filled text, e.g. at 3 for "Tom".
            nicknameEdit.setSelection(nickname.length());
        }
        saveButton = findView(R.id.btn_save);
        saveButton.setOnClickListener(saveClickListener);
    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validateNicknameInput()) {
                // Example: user.nickname "Tom" and input " Tom " trims to "Tom", so no request is
                // sent and the screen simply closes.
                if (isNicknameChanged()) {
                    startSave();
                } else {
                    goBack();
                }
            }
        }
    };

    private boolean validateNicknameInput() {
        boolean validated = false;
        String tempName = nicknameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(tempName)) {
            showToast("请输入昵称", Toast.LENGTH_SHORT);
        } else {
            // Overwritten before the change check, so isNicknameChanged compares the new input
            // rather than the start value.
            nickname = tempName;
            validated = true;
        }
        return validated;
    }

    private boolean isNicknameChanged() {
        return !nickname.equals(user.nickname);
    }

    private void startSave() {
        // Replaces any earlier task so only one save runs; the thread pool executor keeps it from
        // queuing behind other AsyncTasks from Honeycomb on.
        cancelSaveTask();
        saveTask = new NicknameSaveTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            saveTask.execute();
        }
    }

    private void cancelSaveTask() {
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }
    }

    private class NicknameSaveTask extends AsyncTask<Void, Void, Result> {
        @Override
        protected void onPreExecute() {
            showLoading("正在保存...");
        }

        @Override
        protected Result doInBackground(Void... params) {
            return requestNicknameChange();
        }

        @Override
        protected void onPostExecute(Result result) {
            onNicknameSaved(result);
        }

        protected Result requestNicknameChange() {
            return UserApi.getInstance().updateNickname(user.id, nickname);
        }

        protected void onNicknameSaved(Result result) {
            // Skipped when cancelled, e.g. by onDestroy, so a finished request does not touch a
            // fragment that is gone.
            if (!isCancelled()) {
                dismissLoading();
                if (result != null) {
                    // On 200 the local user is updated to match the server before going back; the
                    // server's msg is toasted either way, and a null result gets a fixed failure
                    // message.
                    if (result.code == 200) {
                        user.nickname = nickname;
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
