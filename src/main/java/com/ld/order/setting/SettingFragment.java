/*
 * Settings screen that builds an AppUpdateManager in onCreate, wires four rows to one click
 * handler once the host activity exists, and releases the manager in onDestroy. Clicks toggle and
 * store the auto-sync preference, start a user-asked update check, open the about screen, or
 * confirm a logout that clears the session user and ends the screen with result code 2.
 */
package com.ld.order.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ld.order.BaseFragment;
import com.ld.order.R;
import com.ld.order.data.UserSession;
import com.ld.order.log.Logger;
import com.ld.order.util.UserPreferences;
import com.ld.order.widget.ConfirmDialogBuilder;

public class SettingFragment extends BaseFragment implements OnClickListener {
	private static final Logger LOG = Logger.forClass(SettingFragment.class);
	
	private RelativeLayout autoSyncLayout;
	private CheckBox autoSyncCheckBox;
	private TextView checkUpdateView;
	private TextView aboutUsView;
	private TextView logoutView;
	
	private AppUpdateManager updateChecker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleRes(R.string.setup);
		// Paired with release in onDestroy, which drops the agent's listener and stops later
		// results from reaching this screen.
		this.updateChecker = new AppUpdateManager(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.updateChecker.release();
	}
	
	private void initViews() {
		autoSyncLayout = findView(R.id.rlayout_auto_sync);
		autoSyncCheckBox = findView(R.id.cb_sync_option);
		// The box starts from the stored preference, so it matches what the row click last saved.
		autoSyncCheckBox.setChecked(UserPreferences.getInstance().isAutoSync());
		checkUpdateView = findView(R.id.tv_check_update);
		aboutUsView = findView(R.id.tv_about_us);
		logoutView = findView(R.id.tv_logout);
		
		autoSyncLayout.setOnClickListener(this);
		checkUpdateView.setOnClickListener(this);
		aboutUsView.setOnClickListener(this);
		logoutView.setOnClickListener(this);
	}
	
	private void showLogoutDialog() {
		new ConfirmDialogBuilder(getActivity())
			.setTitle("注销")
			.setMessage("确定注销该帐号？")
			.setCancelable(false)
			.setOnConfirmListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UserSession.getInstance().setUser(null);
					// Result code 2 is what the activity that launched SettingActivity for a
					// result receives after a logout.
					getActivity().setResult(2);
					goBack();
				}
			})
			.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlayout_auto_sync:
			// The whole row toggles the box, and the new state is saved at once, so leaving the
			// screen needs no extra save step.
			if (autoSyncCheckBox.isChecked())
				autoSyncCheckBox.setChecked(false);
			else 
				autoSyncCheckBox.setChecked(true);
			
			UserPreferences.getInstance().setAutoSync(autoSyncCheckBox.isChecked());
			break;
		case R.id.tv_check_update:
			updateChecker.forceUpdate();
			break;
		case R.id.tv_about_us:
			AboutUsActivity.launch(this);
			break;
		case R.id.tv_logout:
			// Without a logged-in user the row does nothing.
			if (UserSession.getInstance().getUser() != null)
				showLogoutDialog();
			break;
		}
	}

}
