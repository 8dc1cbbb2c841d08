/*
 * Acts as a tab bar of four buttons that swaps which order list fills the content frame. initViews
 * runs once the activity exists, wires every button to onClick and opens the sale tab by default.
 * Each click clears all selections, marks the tapped button and replaces the frame with a new list
 * fragment of the matching class. The last button uses the base OrderListFragment itself.
 */
package com.ld.order.queryorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ld.order.R;
import com.ld.order.SyncBaseFragment;
import com.ld.order.log.Logger;

public class QueryOrderFragment extends SyncBaseFragment implements View.OnClickListener {
    private static final Logger logger = Logger.forClass(QueryOrderFragment.class);

    private Button saleButton;
    private Button purchaseButton;
    private Button substituteButton;
    private Button allButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_query_order, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        saleButton = findView(R.id.btn_order_sale);
        purchaseButton = findView(R.id.btn_order_purchase);
        substituteButton = findView(R.id.btn_order_substitude);
        allButton = findView(R.id.btn_order_all);

        saleButton.setOnClickListener(this);
        purchaseButton.setOnClickListener(this);
        substituteButton.setOnClickListener(this);
        allButton.setOnClickListener(this);

        // The first tab is selected by hand here because it is not reached through onClick.
        saleButton.setSelected(true);
        replaceFragment(SaleOrderFragment.class);
    }

    private void replaceFragment(Class<?> clazz) {
        logger.info("replace fragment. class={}", clazz.getName());
        // A new instance with no arguments is made on every call, so tapping the current tab again
        // reloads its list instead of reusing the old one.
        Fragment fragment = Fragment.instantiate(getActivity(), clazz.getName(), null);
        // This is the manager this fragment is attached to, not a child manager, so
        // order_content_frame is resolved in that manager's host view.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.order_content_frame, fragment);
        // commit schedules the replacement; it does not run it immediately.
        transaction.commit();
    }

    private void resetSelection() {
        saleButton.setSelected(false);
        purchaseButton.setSelected(false);
        substituteButton.setSelected(false);
        allButton.setSelected(false);
    }

    @Override
    public void onClick(View v) {
        // Clearing all four first keeps exactly one button selected after a tap.
        resetSelection();
        switch (v.getId()) {
        case R.id.btn_order_sale:
            saleButton.setSelected(true);
            replaceFragment(SaleOrderFragment.class);
            break;
        case R.id.btn_order_purchase:
            purchaseButton.setSelected(true);
            replaceFragment(PurchaseOrderFragment.class);
            break;
        case R.id.btn_order_substitude:
            substituteButton.setSelected(true);
            replaceFragment(SubstituteOrderFragment.class);
            break;
        case R.id.btn_order_all:
            allButton.setSelected(true);
            replaceFragment(OrderListFragment.class);
            break;
        }
    }
}
