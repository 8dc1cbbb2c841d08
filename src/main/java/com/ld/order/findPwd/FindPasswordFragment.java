/*
 * Resets a forgotten password in two stages: SMS verification through SMSSDK, then a server reset
 * through UserApi. The code button checks the phone and, after a confirm dialog, asks SMSSDK to
 * send a code and starts a countdown on the button. The commit button checks the phone, code and
 * both passwords, then submits the code. SMSSDK events reach eventHandler, which forwards them to
 * handler, and a completed submit starts ResetPasswordTask. The check methods fill phone, code and
 * newPassword, which the task reads, so they must succeed before any request is sent.
 */
package com.ld.order.findPwd;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.ld.order.BaseFragment;
import com.ld.order.R;
import com.ld.order.data.UserApi;
import com.ld.order.data.model.Result;
import com.ld.order.log.Logger;
import com.ld.order.util.CommonUtils;
import com.ld.order.widget.ConfirmDialogBuilder;
import com.ld.order.widget.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordFragment extends BaseFragment {

	private static final Logger logger = Logger.forClass(FindPasswordFragment.class);
	
	private EditText phoneInput;
	private EditText codeInput;
	private EditText pwdInput;
	private EditText pwdConfirmInput;

	private Button codeButton;
	private Button commitButton;
	
	/**
	 * At most one reset request is kept; cancelResetTask stops it before a new one starts and
	 * again in onDestroy.
	 */
	private ResetPasswordTask resetTask;
	
	private String phone;
	private String code;
	private String newPassword;
	/**
	 * Seconds left before the code button can be used again; set back to 60 when it reaches zero.
	 */
	private int countdown = 60;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleRes(R.string.find_password);
		
		// Registered here and unregistered in onDestroy, so SMS events are delivered only while
		// the fragment exists.
		SMSSDK.registerEventHandler(eventHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_find_password, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SMSSDK.unregisterEventHandler(eventHandler);
		cancelResetTask();
		// Stops the countdown, which would otherwise tick on for the destroyed views.
		handler.removeCallbacksAndMessages(null);
	}

	private void initViews() {
		phoneInput = findView(R.id.et_phone);
		codeInput = findView(R.id.et_vertify_code);
		codeButton = findView(R.id.btn_vertify);
		codeButton.setOnClickListener(codeClickListener);
		
		pwdInput = findView(R.id.et_pwd01);
		pwdConfirmInput = findView(R.id.et_pwd02);
		commitButton = findView(R.id.btn_commit);
		commitButton.setOnClickListener(commitClickListener);
	}

	private View.OnClickListener codeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (checkPhone()) {
				// The country code still has its plus sign here; showConfirmDialog strips it
				// before calling SMSSDK.
				showConfirmDialog(phone, "+86");
			}
		}
	};

	private View.OnClickListener commitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (checkPhone() && checkCode() && checkPasswords()) {
				// "+86".substring(1) gives "86", the same form showConfirmDialog sends when
				// requesting the code.
				SMSSDK.submitVerificationCode("+86".substring(1), phone, code);
				// The loading indicator is dismissed by handler as soon as any SMSSDK result
				// arrives.
				showLoading("正在验证...");
				hideKeyboard();
			}
		}
	};

	/**
	 * Built with no Looper argument, so it runs on the thread that creates the fragment; both
	 * SMSSDK results and the countdown ticks go through it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dismissLoading();
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			// Only a completed submit of the code leads on to the reset; a completed request for a
			// code needs no further action here.
			if (result == SMSSDK.RESULT_COMPLETE) {
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
					requestPasswordReset();
				}
			} else {
				// On failure, data is read as a Throwable whose message is JSON; a non-empty
				// "detail" field is shown and ends handling, while a message that is not JSON or
				// has no detail falls through to the generic network error toast.
				if (data != null) {
					((Throwable) data).printStackTrace();
					try {
						String errMsg = ((Throwable) data).getMessage();
						JSONObject object = new JSONObject(errMsg);
						String des = object.optString("detail");
						if (!TextUtils.isEmpty(des)) {
							ToastUtils.showToast(getActivity(), des, Toast.LENGTH_SHORT);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				ToastUtils.showToast(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT);
			}
		}
	};

	private EventHandler eventHandler = new EventHandler() {
		public void afterEvent(int event, int result, Object data) {
			// Packs event into arg1 and result into arg2, with data as obj, which is the layout
			// handleMessage unpacks.
			Message msg = handler.obtainMessage(0, event, result, data);
			handler.sendMessage(msg);
		}
	};
	
	private void requestPasswordReset() {
		cancelResetTask();
		resetTask = new ResetPasswordTask();
		// From Honeycomb on, execute runs tasks one after another on a shared thread, so the
		// thread pool executor is named to run this task in parallel; older versions already do
		// that with execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			resetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			resetTask.execute();
		}
	}
	
	private class ResetPasswordTask extends AsyncTask<Void, Void, Result> {

		@Override
		protected Result doInBackground(Void... params) {
			return requestReset(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}
		
		protected Result requestReset(Void... params) {
			// Runs on the background thread and reads phone, newPassword and code as the check
			// methods left them before the submit.
			String deviceId = CommonUtils.getDeviceId(getActivity());
			return UserApi.getInstance().resetPassword(phone, newPassword, deviceId, code);
		}
		
		protected void handleResult(Result result) {
			// A cancelled task shows nothing, so no toast or goBack follows onDestroy.
			if (!isCancelled()) {
				if (result != null) {
					ToastUtils.showToast(getActivity(), result.msg, Toast.LENGTH_SHORT);
					// The server's message is shown for any result, but only code 200 leaves the
					// screen.
					if (result.code == 200) {
						goBack();
					}
				} else {
					ToastUtils.showToast(getActivity(), getString(R.string.commit_failed), Toast.LENGTH_SHORT);
				}
			}
		}

	}
	
	private void cancelResetTask() {
		if (resetTask != null) {
			// Passing true also interrupts the background thread if the request is running.
			resetTask.cancel(true);
			resetTask = null;
		}
	}
	
	private boolean checkCode() {
		code = codeInput.getText().toString().trim();
		if (TextUtils.isEmpty(code)) {
			ToastUtils.showToast(getActivity(), "请输入验证码", Toast.LENGTH_SHORT);
		} else {
			return true;
		}
		return false;
	}

	private boolean checkPhone() {
		// Removes all whitespace, so "135 1234 5678" becomes "13512345678" before matching.
		phone = phoneInput.getText().toString().trim().replaceAll("\\s*", "");
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.showToast(getActivity(), "请输入手机号码", Toast.LENGTH_SHORT);
		} else {
			// Accepts exactly 11 digits: a 1, then 3, 4, 5, 7 or 8, then nine more digits;
			// matches() requires the whole string to fit.
			Pattern pattern = Pattern.compile("^1(3|5|7|8|4)\\d{9}");
			Matcher m = pattern.matcher(phone);
			if (!m.matches()) {
				ToastUtils.showToast(getActivity(), "请填写正确的手机号码", Toast.LENGTH_SHORT);
			} else {
				return true;
			}
		}
		return false;
	}

	private boolean checkPasswords() {
		// Both entries are trimmed before comparing, so leading or trailing spaces never become
		// part of the password.
		String pwd1 = pwdInput.getText().toString().trim();
		String pwd2 = pwdConfirmInput.getText().toString().trim();

		if (TextUtils.isEmpty(pwd1)) {
			showToast("请输入新的登录密码", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(pwd2)) {
			showToast("请重复输入新的登录密码", Toast.LENGTH_SHORT);
		} else if (!pwd1.equals(pwd2)) {
			showToast("密码不一致，请重新输入", Toast.LENGTH_SHORT);
		} else {
			// Kept for ResetPasswordTask, which sends it along with the phone and code.
			newPassword = pwd1;
			return true;
		}
		return false;
	}
	
	public void showConfirmDialog(final String phone, final String country) {
		String message = country + " " + formatPhone(phone);
		new ConfirmDialogBuilder(getActivity()).setTitle("确认手机号码").setMessage("我们将发送验证码短信到这个号码:\n" + message).setCancelable(false).setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// substring(1) drops the leading plus, so "+86" is sent as "86".
				SMSSDK.getVerificationCode(country.substring(1), phone.trim());
				startCountdown();
			}
		}).show();
	}
	
	private void startCountdown() {
		// Ticks once per second on handler. The button is disabled at once, so a second tap
		// cannot start a second countdown; its text first changes after one second, and it is
		// restored on the 60th tick.
		codeButton.setEnabled(false);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				countdown--;
				if (countdown == 0) {
					codeButton.setText(R.string.vertify);
					codeButton.setEnabled(true);
					countdown = 60;
				} else {
					// The count is formatted as plain decimal text, for example 59 followed by the
					// seconds suffix.
					codeButton.setText(String.format("%s秒", countdown));
					codeButton.setEnabled(false);
					handler.postDelayed(this, 1000);
				}
			}
		}, 1000);
	}
	
	// Groups the digits in blocks of four, counted from the end of the number
	private String formatPhone(String phone) {
		StringBuilder builder = new StringBuilder(phone);
		builder.reverse();
		// For "13512345678", reversing gives "87654321531"; spaces go in at 4 and then 9, the step
		// of 5 allowing for the space just inserted, giving "8765 4321 531", which reversed is
		// "135 1234 5678".
		for (int i = 4, len = builder.length(); i < len; i += 5) {
			builder.insert(i, ' ');
		}
		builder.reverse();
		return builder.toString();
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the token of phoneInput's window, which holds all the inputs on this screen.
		imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
	}

}
