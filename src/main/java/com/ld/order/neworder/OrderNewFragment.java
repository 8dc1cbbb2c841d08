/*
 * Offers three buttons, each opening EditOrderActivity to start a new order of one kind: sale,
 * purchase or substitute. The layout comes from fragment_order_new, and the buttons are found and
 * wired once the activity is created. All three listeners make the same call and differ only in
 * the type number they pass, each with 0 as the last argument.
 */
package com.ld.order.neworder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ld.order.R;
import com.ld.order.SyncBaseFragment;
import com.ld.order.edit.EditOrderActivity;
import com.ld.order.log.Logger;

public class OrderNewFragment extends SyncBaseFragment {

	private static final Logger logger = Logger.forClass(OrderNewFragment.class);
	
	private ImageButton saleButton;
	private ImageButton purchaseButton;
	private ImageButton substituteButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_order_new, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	/**
	 * Called from onActivityCreated, after onCreateView has inflated the layout that holds these
	 * ids.
	 */
	private void initViews() {
		saleButton = findView(R.id.ib_order_sale);
		purchaseButton = findView(R.id.ib_order_purchase);
		substituteButton = findView(R.id.ib_order_substitute);

		saleButton.setOnClickListener(saleClickListener);
		purchaseButton.setOnClickListener(purchaseClickListener);
		substituteButton.setOnClickListener(substituteClickListener);
	}

	private View.OnClickListener saleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 1 is used for sale, 2 for purchase and 3 for substitute; keep these in step with
			// EditOrderActivity.start.
			EditOrderActivity.start(getActivity(), 1, 0);
		}
	};
	
	private View.OnClickListener purchaseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same call as the sale button apart from the type number 2.
			EditOrderActivity.start(getActivity(), 2, 0);
		}
	};
	
	private View.OnClickListener substituteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same call as the sale button apart from the type number 3.
			EditOrderActivity.start(getActivity(), 3, 0);
		}
	};

}
