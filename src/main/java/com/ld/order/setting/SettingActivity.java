/*
 * Screen host that shows SettingFragment; launch starts it for a result with the caller's request
 * code, so the caller can receive the logout result that the fragment sets.
 */
package com.ld.order.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ld.order.BaseActivity;

public class SettingActivity extends BaseActivity {
	public static void launch(Fragment fragment, int requestCode) {
		fragment.startActivityForResult(new Intent(fragment.getActivity(), SettingActivity.class), requestCode);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(SettingFragment.class);
	}
}
