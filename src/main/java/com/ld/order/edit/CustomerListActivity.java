/*
 * Hosts CustomerListFragment. start opens it for a result from a fragment, so that fragment's
 * onActivityResult receives the picked customer under the given request code.
 */
package com.ld.order.edit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ld.order.BaseActivity;

/**
 * 选择客户页面
 */
public class CustomerListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showFragment(CustomerListFragment.class);
    }

    public static void start(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), CustomerListActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }
}
