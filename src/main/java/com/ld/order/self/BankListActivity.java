/*
 * Hosts the list for picking a payment way. startForResult launches it so the chosen name returns
 * to the calling fragment's onActivityResult under its request code.
 */
package com.ld.order.self;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ld.order.BaseActivity;

public class BankListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(BankListFragment.class);
    }

    public static void startForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), BankListActivity.class), requestCode);
    }
}
