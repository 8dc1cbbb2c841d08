/*
 * Edits the user's WeChat id: the field is prefilled from the inherited user, and the save button
 * validates the trimmed input. If the value is unchanged the screen goes back without a request;
 * otherwise SaveWeixinTask sends it. A 200 reply updates the user's weixin and goes back, other
 * replies show the server message and keep the screen open, and onDestroy cancels any running
 * save.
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

public class WeixinEditFragment extends UserFragment {

	private static final Logger LOG = Logger.forClass(WeixinEditFragment.class);

	/**
	 * Starts as the user's current value and is overwritten by validateInput with the trimmed
	 * text, which the save task sends.
	 */
	private String weixin;

	private EditText weixinEdit;
	private Button saveButton;

	private SaveWeixinTask saveTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (user != null) {
			weixin = user.weixin;
		}
		setTitle("微信");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_weixin, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelSave();
	}

	private void bindViews() {
		weixinEdit = findView(R.id.et_weixin);
		if (!TextUtils.isEmpty(weixin)) {
			weixinEdit.setText(weixin);
			// Puts the cursor at the end of the prefilled text.
			weixinEdit.setSelection(weixin.length());
		}
		saveButton = findView(R.id.btn_save);
		saveButton.setOnClickListener(clickListener);
	}

	private boolean validateInput() {
		boolean isOk = false;
		String s = weixinEdit.getText().toString().trim();
		if (TextUtils.isEmpty(s)) {
			showToast("请输入微信号", Toast.LENGTH_SHORT);
		} else {
			weixin = s;
			isOk = true;
		}
		return isOk;
	}

	private boolean isWeixinChanged() {
		// weixin is non-null here because validateInput just set it; e.g. " abc " trims to "abc",
		// which equals a stored "abc", so no request is made.
		if (!weixin.equals(user.weixin)) {
			return true;
		}
		return false;
	}

	private void startSave() {
		cancelSave();
		saveTask = new SaveWeixinTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			saveTask.execute();
		}
	}

	private void cancelSave() {
		if (saveTask != null) {
			// After cancel(true), onSaveResult returns early through isCancelled.
			saveTask.cancel(true);
			saveTask = null;
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (validateInput()) {
				if (isWeixinChanged()) {
					startSave();
				} else {
					goBack();
				}
			}
		}
	};

	private class SaveWeixinTask extends AsyncTask<Void, Void, Result> {

		@Override
		protected void onPreExecute() {
			showLoading("正在保存...");
		}

		@Override
		protected Result doInBackground(Void... params) {
			return requestSave(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			onSaveResult(result);
		}

		protected Result requestSave(Void... params) {
			UserApi api = UserApi.getInstance();
			return api.updateWeixin(user.id, weixin);
		}

		protected void onSaveResult(Result result) {
			if (isCancelled()) {
				return;
			}
			dismissLoading();
			if (result != null) {
				if (result.code == 200) {
					// The session user is updated before leaving, so ProfileFragment's request code
					// 5 reads the new value.
					user.weixin = weixin;
					goBack();
				}
				// The server message shows for both success and error codes; only a null result
				// shows the local failure text.
				showToast(result.msg, Toast.LENGTH_SHORT);
			} else {
				showToast("保存失败", Toast.LENGTH_SHORT);
			}
		}
	}
}
