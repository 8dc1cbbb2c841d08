/*
 * Shows EditCustomerFragment; start opens it for a result with request code 0 and passes the
 * customer, or null, under the "customer" extra, so the calling fragment receives the editor's
 * result.
 */
package com.ld.order.customer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ld.order.BaseActivity;
import com.ld.order.data.model.Customer;

/**
 * 编辑客户
 */
public class EditCustomerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(EditCustomerFragment.class);
    }

    public static void start(Fragment fragment) {
        start(fragment, null);
    }

    public static void start(Fragment fragment, Customer customer) {
        Intent intent = new Intent(fragment.getActivity(), EditCustomerActivity.class);
        intent.putExtra("customer", customer);
        fragment.startActivityForResult(intent, 0);
    }
}
