/*
 * Collects a nickname, a phone number and an SMS code, and sends and checks that code through the
 * SMS SDK. On success it opens PasswordActivity with the nickname and phone. The send button asks
 * for confirmation, requests a code and starts a 60-second countdown. The next-step menu item
 * validates all three fields and submits the code. SDK callbacks become messages on handler, which
 * dismisses the loading dialog and then either moves on or shows an error toast.
 */
package com.ld.order.reg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ld.order.BaseFragment;
import com.ld.order.R;
import com.ld.order.log.Logger;
import com.ld.order.widget.ConfirmDialogBuilder;
import com.ld.order.widget.ToastUtils;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPhoneFragment extends BaseFragment {
    private static final Logger logger = Logger.forClass(RegisterPhoneFragment.class);

    private EditText nicknameInput;
    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    private TextView registeredLink;

    /**
     * Seconds left before the send button is enabled again; it is set back to 60 when the
     * countdown ends.
     */
    private int countdown = 60;
    /**
     * These three fields are filled by the validate methods and are read later by the submit call
     * and by handler when it builds the intent.
     */
    private String nickname;
    private String verifyCode;
    private String phone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.account);
        SMSSDK.registerEventHandler(smsEventHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SMSSDK.unregisterEventHandler(smsEventHandler);
        // Stops the countdown, which would otherwise tick on for the destroyed views.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, Menu.NONE, 0, R.string.next_step).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checks short-circuit in order, so only the first failing field shows a toast and the
        // later fields are not read.
        if (validateNickname() && validatePhone() && validateCode()) {
            // The leading plus sign is dropped, so the SDK gets the country code as 86.
            SMSSDK.submitVerificationCode("+86".substring(1), phone, verifyCode);
            showLoading("验证中...");
        }
        return true;
    }

    private void initViews() {
        nicknameInput = findView(R.id.et_user_name);
        phoneInput = findView(R.id.et_phone);
        codeInput = findView(R.id.et_vertify_code);
        sendCodeButton = findView(R.id.btn_vertify);
        registeredLink = findView(R.id.tv_already_register);
        sendCodeButton.setOnClickListener(sendCodeListener);
        registeredLink.setOnClickListener(loginListener);
    }

    private boolean validateNickname() {
        boolean valid = false;
        nickname = nicknameInput.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            ToastUtils.showToast(getActivity(), "请输入昵称", Toast.LENGTH_SHORT);
        } else {
            valid = true;
        }
        return valid;
    }

    private boolean validateCode() {
        boolean valid = false;
        verifyCode = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showToast(getActivity(), "请输入验证码", Toast.LENGTH_SHORT);
        } else {
            valid = true;
        }
        return valid;
    }

    private boolean validatePhone() {
        boolean valid = false;
        // After trimming, every whitespace character inside the number is removed as well, so 138
        // 1234 5678 becomes 13812345678 before matching.
        phone = phoneInput.getText().toString().trim().replaceAll("\\s*", "");
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(getActivity(), "请输入手机号码", Toast.LENGTH_SHORT);
        } else {
            // Accepts exactly 11 digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more digits.
            // matches() requires the whole string to fit.
            Pattern pattern = Pattern.compile("^1(3|5|7|8|4)\\d{9}");
            if (!pattern.matcher(phone).matches()) {
                ToastUtils.showToast(getActivity(), "请填写正确的手机号码", Toast.LENGTH_SHORT);
            } else {
                valid = true;
            }
        }
        return valid;
    }

    private View.OnClickListener sendCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validatePhone()) {
                showSendCodeConfirm(phone, "+86");
            }
        }
    };

    private View.OnClickListener loginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    /**
     * countryCode is expected with its plus sign, which is shown in the message and stripped
     * before the request.
     */
    public void showSendCodeConfirm(final String phone, final String countryCode) {
        String message = new StringBuilder(countryCode).append(" ").append(formatPhoneNumber(phone)).toString();
        new ConfirmDialogBuilder(getActivity()).setTitle("确认手机号码").setMessage("我们将发送验证码短信到这个号码:\n" + message).setCancelable(false).setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SMSSDK.getVerificationCode(countryCode.substring(1), phone.trim());
                // The countdown starts on confirm and not on the SDK's reply, so it runs even when
                // the request fails.
                startCountdown();
            }
        }).show();
    }

    private void startCountdown() {
        // Disabled at once, so a second tap cannot start a second countdown.
        sendCodeButton.setEnabled(false);
        // Each tick runs one second after the last and posts itself again. Starting from 60, the
        // button shows 59 down to 1, and on the sixtieth tick its label is restored and it is
        // enabled again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countdown--;
                if (countdown == 0) {
                    sendCodeButton.setText(R.string.vertify);
                    sendCodeButton.setEnabled(true);
                    countdown = 60;
                    return;
                } else {
                    sendCodeButton.setText(String.format("%s秒", countdown));
                    sendCodeButton.setEnabled(false);
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    // Groups the digits in blocks of four, counted from the end
    private String formatPhoneNumber(String phone) {
        // Reversing lets the grouping start from the last digit. For example, 13812345678 reversed
        // is 87654321831, spaces go in at 4 and then at 9, and reversing back gives 138 1234 5678.
        StringBuilder sb = new StringBuilder(phone);
        sb.reverse();
        int len = sb.length();
        // len is the length before any insert, and the step of 5 covers four digits plus the space
        // just added. For the 11 digits validatePhone allows, i reaches 14 and stops.
        for (int i = 4; i < len; i += 5) {
            sb.insert(i, ' ');
        }
        sb.reverse();
        return sb.toString();
    }

    /**
     * The handler is bound to the thread that builds the fragment, so SDK results reach the views
     * on that thread. Only SDK messages arrive in handleMessage, because the countdown posts
     * runnables.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // This runs for every SDK event, so the loading dialog is dismissed after code
            // requests as well as submissions.
            dismissLoading();
            int event = msg.arg1;
            int result = msg.arg2;
            Object data = msg.obj;
            // A completed code request needs nothing more; only a completed submission moves on.
            if (result == SMSSDK.RESULT_COMPLETE) {
                // 操作成功
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    // 提交验证码成功
                    Intent intent = new Intent(getActivity(), PasswordActivity.class);
                    // These are the same keys SetPasswordFragment reads from its arguments.
                    intent.putExtra("user_name", nickname);
                    intent.putExtra("phone", phone);
                    startActivity(intent);
                }
            } else {
                // 错误信息
                if (data != null) {
                    ((Throwable) data).printStackTrace();
                    try {
                        // The error message is parsed as JSON and its detail field is shown. If
                        // parsing fails or detail is empty, the generic network toast below is
                        // used instead.
                        String str = ((Throwable) data).getMessage();
                        JSONObject jsonObject = new JSONObject(str);
                        String error = jsonObject.optString("detail");
                        if (!TextUtils.isEmpty(error)) {
                            ToastUtils.showToast(getActivity(), error, Toast.LENGTH_SHORT);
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

    private EventHandler smsEventHandler = new EventHandler() {
        @Override
        public void afterEvent(int event, final int result, Object data) {
            // arg1 carries the event and arg2 the result, which is how handleMessage reads them
            // back.
            Message msg = handler.obtainMessage(0, event, result, data);
            handler.sendMessage(msg);
        }
    };
}
