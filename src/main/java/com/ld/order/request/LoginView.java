/*
 * Login form view, inflated into this RelativeLayout, with phone and password fields, a login
 * button and links to password recovery, registration and close. A login click with both fields
 * filled passes the phone and the MD5 of the trimmed password to the shared RequestManager, then
 * hides the keyboard and the view. The login outcome arrives through RequestManager listeners, not
 * here. show and hide toggle visibility and report page start and end to the analytics agent, so
 * each show should be matched by a hide.
 */
package com.ld.order.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ld.order.R;
import com.ld.order.findPwd.FindPasswordActivity;
import com.ld.order.log.Logger;
import com.ld.order.reg.AccountActivity;
import com.ld.order.util.CommonUtils;
import com.ld.order.widget.ToastUtils;
import com.umeng.analytics.MobclickAgent;

public class LoginView extends RelativeLayout {

    private static final Logger logger = Logger.forClass(LoginView.class);

    private EditText phoneEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private TextView findPwdText;
    private TextView registerText;
    private ImageButton closeButton;

    /**
     * Kept as an Activity so registration can be started for a result delivered to that activity.
     */
    private Activity activity;

    private OnClickListener loginClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String phone = phoneEditText.getText().toString().trim();
            String password = passwordEditText.getText().toString().trim();
            // Input is trimmed first, so fields holding only spaces count as empty and only a
            // toast is shown.
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
                ToastUtils.showToast(getContext(), getContext().getString(R.string.phone_or_password_is_null),
                        Toast.LENGTH_SHORT);
            } else {
                // Needs RequestManager.init to have run; before that, getInstance returns null.
                RequestManager.getInstance().request(phone, CommonUtils.md5(password));
                hideKeyboard();
                hide();
            }
        }
    };

    private OnClickListener findPwdClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = getContext();
            context.startActivity(new Intent(context, FindPasswordActivity.class));
        }
    };

    private OnClickListener registerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(activity, AccountActivity.class);
            // Request code 4 goes to the hosting activity's onActivityResult, not to this view.
            activity.startActivityForResult(i, 4);
        }
    };

    private OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            hide();
        }
    };

    public LoginView(Activity context) {
        this(context, null);
    }

    public LoginView(Activity context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = context;
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflates with this view as root, so the layout's children are attached here and looked
        // up below.
        View loginView = LayoutInflater.from(context).inflate(R.layout.login_view, this);
        phoneEditText = (EditText) loginView.findViewById(R.id.et_phone);
        passwordEditText = (EditText) loginView.findViewById(R.id.et_pwd);
        loginButton = (Button) loginView.findViewById(R.id.btn_login);
        findPwdText = (TextView) loginView.findViewById(R.id.tv_find_pwd);
        registerText = (TextView) loginView.findViewById(R.id.tv_register);
        closeButton = (ImageButton) loginView.findViewById(R.id.ib_close);
        loginButton.setOnClickListener(loginClickListener);
        findPwdText.setOnClickListener(findPwdClickListener);
        registerText.setOnClickListener(registerClickListener);
        closeButton.setOnClickListener(closeClickListener);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        MobclickAgent.onPageStart("LoginView");
    }

    public void hide() {
        setVisibility(View.GONE);
        MobclickAgent.onPageEnd("LoginView");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token is shared by all views in the window, so this hides the keyboard
        // whichever field has focus.
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

}
