/*
 * Hosts WeixinEditFragment. startForResult launches it from a fragment so the outcome returns to
 * that fragment's onActivityResult under the given request code.
 */
package com.ld.order.self;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ld.order.BaseActivity;

public class WeixinActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(WeixinEditFragment.class);
    }

    public static void startForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), WeixinActivity.class), requestCode);
    }
}
