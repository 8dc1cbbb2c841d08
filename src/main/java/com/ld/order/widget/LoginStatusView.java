/*
 * A compound header view inflates a login-status layout into itself and switches between three
 * states picked by an integer: not logged in, logging in and logged in. setStatus stores the state
 * and re-applies visibility at once. The logged-in state reads the current user from the session
 * singleton and asks the given DataManager to load the avatar from a fixed host prefix plus the
 * user's avatar path. Stock and today's sales amounts are set through a separate method,
 * independent of the status.
 */
package com.ld.order.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.order.R;
import com.ld.order.cache.DataManager;
import com.ld.order.data.UserSession;
import com.ld.order.data.model.User;
import com.ld.order.log.Logger;

public class LoginStatusView extends LinearLayout {
    public static final Logger logger = Logger.forClass(LoginStatusView.class);
    private RoundImageView avatarView;
    private LinearLayout loggingInLayout;
    private LinearLayout notLoginLayout;
    /**
     * 0 means not logged in, 1 logging in and 2 logged in; any other value leaves every child view
     * as it was.
     */
    private int status;
    private TextView storageInfoView;
    private TextView saleInfoView;
    private TextView userNameView;

    public LoginStatusView(Context context) {
        this(context, null);
    }

    public LoginStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The views are not refreshed here, so until the first setStatus call the visibility is
        // whatever the layout declares.
        this.status = 0;
        initViews(context);
    }

    private void initViews(Context context) {
        // Passing this as the root attaches the inflated children to this LinearLayout, so
        // rootView is this view and the lookups search its new children.
        View rootView = LayoutInflater.from(context).inflate(R.layout.login_status, this);
        this.avatarView = (RoundImageView) rootView.findViewById(R.id.iv_avatar);
        this.notLoginLayout = (LinearLayout) rootView.findViewById(R.id.layout_not_login);
        this.loggingInLayout = (LinearLayout) rootView.findViewById(R.id.layout_logining);
        this.userNameView = (TextView) rootView.findViewById(R.id.tv_user_name);
        this.storageInfoView = (TextView) rootView.findViewById(R.id.tv_storage_info);
        this.saleInfoView = (TextView) rootView.findViewById(R.id.tv_sale_info);
    }

    /**
     * The DataManager is used only in state 2, and only when the user has a non-empty avatar path.
     */
    public void setStatus(int status, DataManager dm) {
        this.status = status;
        refreshViews(dm);
    }

    private void refreshViews(DataManager dm) {
        switch (this.status) {
            case 0:
                this.notLoginLayout.setVisibility(View.VISIBLE);
                this.loggingInLayout.setVisibility(View.GONE);
                this.userNameView.setVisibility(View.GONE);
                // Only the not-logged-in state resets the avatar; the logging-in state keeps
                // whatever image was showing.
                this.avatarView.setImageResource(R.drawable.default_avater);
                return;
            case 1:
                this.notLoginLayout.setVisibility(View.GONE);
                this.loggingInLayout.setVisibility(View.VISIBLE);
                this.userNameView.setVisibility(View.GONE);
                return;
            case 2:
                // Assumes the session already holds a user, because its nickname and avatar path
                // are read directly.
                User user = UserSession.getInstance().getUser();
                this.userNameView.setText(user.nickname);
                this.notLoginLayout.setVisibility(View.GONE);
                this.loggingInLayout.setVisibility(View.GONE);
                this.userNameView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(user.avatarUrl)) {
                    // The path is appended directly after the fixed host prefix, with no handling
                    // of separators.
                    dm.loadImage("http://www.shop.example/" + user.avatarUrl, this.avatarView);
                }
                return;
            default:
                return;
        }
    }

    public void setUserName(String userName) {
        this.userNameView.setText(userName);
    }

    public void setStorageAndSaleInfo(float storageInfo, float saleInfo) {
        // String.valueOf(float) decides the digits, so 12.5f shows as 12.5 and 100f shows as 100.0
        // after the yuan sign.
        this.storageInfoView.setText(String.format("库存：￥%s", String.valueOf(storageInfo)));
        this.saleInfoView.setText(String.format("今日销售：￥%s", String.valueOf(saleInfo)));
    }
}
