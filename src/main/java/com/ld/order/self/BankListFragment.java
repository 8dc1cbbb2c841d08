/*
 * Shows the payment ways from the pay_way string array as a plain list. Tapping a row puts the
 * row's text under the "bank" extra, sets it as the activity's OK result and leaves the screen.
 * The caller therefore receives the exact label that was shown.
 */
package com.ld.order.self;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ld.order.BaseFragment;
import com.ld.order.R;
import com.ld.order.log.Logger;

import java.util.Arrays;
import java.util.List;

public class BankListFragment extends BaseFragment {
    private static final Logger logger = Logger.forClass(BankListFragment.class);

    private ListView listView;

    private StringListAdapter adapter;

    private List<String> bankNames;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row text itself is the result; AddPayInfoFragment compares it with its Alipay
            // label to choose a layout.
            String bank = adapter.getItemText(position);
            Intent data = new Intent();
            data.putExtra("bank", bank);
            getActivity().setResult(Activity.RESULT_OK, data);
            goBack();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择银行");
        // Loaded once in onCreate; the adapter built here is attached to the list later, in
        // initViews.
        bankNames = Arrays.asList(getResources().getStringArray(R.array.pay_way));
        adapter = new StringListAdapter(getActivity(), bankNames);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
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
        listView = findView(R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }
}
