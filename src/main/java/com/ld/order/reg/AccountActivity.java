/*
 * Shows RegisterPhoneFragment as its content and adds itself to AppManager, whose finishAll is
 * called once registration succeeds.
 */
package com.ld.order.reg;

import android.os.Bundle;

import com.ld.order.BaseActivity;
import com.ld.order.app.AppManager;

public class AccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(RegisterPhoneFragment.class);
        AppManager.getInstance().addActivity(this);
    }
}
