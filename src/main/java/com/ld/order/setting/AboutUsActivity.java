/*
 * Screen host that shows AboutUsFragment through the base activity's showFragment; launch starts
 * it from a fragment, using that fragment's activity as the Intent context.
 */
package com.ld.order.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ld.order.BaseActivity;

public class AboutUsActivity extends BaseActivity {
	public static void launch(Fragment fragment){
		fragment.startActivity(new Intent(fragment.getActivity(), AboutUsActivity.class));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(AboutUsFragment.class);	
	}
}
