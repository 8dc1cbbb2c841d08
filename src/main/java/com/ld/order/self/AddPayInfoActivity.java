/*
 * Hosts the screen for adding or editing one payout account. The static helpers launch it from a
 * fragment so that the reply reaches that fragment's onActivityResult under the caller's request
 * code.
 */
package com.ld.order.self;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ld.order.BaseActivity;
import com.ld.order.data.model.PayInfo;

public class AddPayInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(AddPayInfoFragment.class);
    }

    public static void startForResult(Fragment fragment, int requestCode) {
        // A null account opens an empty form for adding a new entry.
        AddPayInfoActivity.startEdit(fragment, requestCode, null);
    }

    public static void startEdit(Fragment fragment, int requestCode, PayInfo account) {
        Intent intent = new Intent(fragment.getActivity(), AddPayInfoActivity.class);
        // The fragment reads this value under the same "account" key from its arguments.
        intent.putExtra("account", account);
        fragment.startActivityForResult(intent, requestCode);
    }
}
