/*
 * Shows PayInfoPickerFragment in a screen that the calling fragment opens for a result with its
 * own request code, passing an optional PayInfo under the "account" extra; the picked account
 * comes back to that fragment's onActivityResult.
 */
package com.ld.order.customer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ld.order.BaseActivity;
import com.ld.order.data.model.PayInfo;

/**
 * 选择客户帐号信息界面
 */
public class AddCustomerPayInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(PayInfoPickerFragment.class);
    }

    public static void start(Fragment fragment, int requestCode) {
        start(fragment, requestCode, null);
    }

    public static void start(Fragment fragment, int requestCode, PayInfo payInfo) {
        Intent intent = new Intent(fragment.getActivity(), AddCustomerPayInfoActivity.class);
        intent.putExtra("account", payInfo);
        fragment.startActivityForResult(intent, requestCode);
    }
}
