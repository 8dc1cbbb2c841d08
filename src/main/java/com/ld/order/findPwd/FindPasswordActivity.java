/*
 * Hosts FindPasswordFragment as its only content, shown once the activity is created.
 */
package com.ld.order.findPwd;

import android.os.Bundle;

import com.ld.order.BaseActivity;

public class FindPasswordActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(FindPasswordFragment.class);
	}

}
