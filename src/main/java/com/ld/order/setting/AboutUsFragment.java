/*
 * Fragment that sets its title, inflates the about-us layout and, once the host activity exists,
 * writes the app's version name with a "V" prefix into the version text view.
 */
package com.ld.order.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ld.order.BaseFragment;
import com.ld.order.R;
import com.ld.order.util.CommonUtils;

public class AboutUsFragment extends BaseFragment {

	private TextView versionView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("关于我们");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_about_us, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadVersion();
	}
	
	/**
	 * Runs from onActivityCreated, after onCreateView has returned the layout, so the lookup can
	 * find tv_version; a version name of 1.3 shows as V1.3.
	 */
	private void loadVersion() {
		versionView = findView(R.id.tv_version);
		versionView.setText("V" + CommonUtils.getVersionName(getActivity()));
	}
}
