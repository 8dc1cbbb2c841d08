/*
 * start opens the screen without asking for a result, so the calling fragment gets no reply when
 * it closes; the fragment is used only to reach its activity.
 */
package com.ld.order.self;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ld.order.BaseActivity;

/**
 * Hosts ModifyPasswordFragment for changing the password.
 */
public class ModifyPwdActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(ModifyPasswordFragment.class);
    }

    public static void start(Fragment fragment) {
        fragment.startActivity(new Intent(fragment.getActivity(), ModifyPwdActivity.class));
    }
}
