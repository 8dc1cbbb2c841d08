/*
 * Hosts ProductSelectFragment. start opens it from a fragment for a result, which is delivered to
 * that fragment's onActivityResult with the given request code.
 */
package com.ld.order.edit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ld.order.BaseActivity;

/**
 * 产品列表页面
 */
public class ProductListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showFragment(ProductSelectFragment.class);
    }

    public static void start(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), ProductListActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }
}
