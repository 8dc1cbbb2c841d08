/*
 * Hosts FeedbackFragment as its only content, shown once the activity is created.
 */
package com.ld.order.feedback;

import android.os.Bundle;

import com.ld.order.BaseActivity;

public class FeedbackActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(FeedbackFragment.class);
	}

}
