/*
 * A customer picker. Once the activity exists, it binds the adapter to the list and loads every
 * customer row from CustomerDao, converting each database record into a data.model.Customer. A row
 * tap puts the chosen customer in the result under "customer", sets RESULT_OK and goes back. The
 * adapter is created in onCreate before onActivityCreated uses it.
 */
package com.ld.order.edit;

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
import com.ld.order.data.model.Customer;
import com.ld.order.db.CustomerDao;
import com.ld.order.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择客户页面的界面逻辑
 */
public class CustomerListFragment extends BaseFragment {
    private static final Logger LOG = Logger.forClass(CustomerListFragment.class);

    private ListView listView;
    private CustomerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("选择客户");

        // Created here so that initList in onActivityCreated has an adapter to attach.
        adapter = new CustomerAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view is looked up only after the view hierarchy exists. The customers are then
        // loaded synchronously on the main thread.
        initList();
        loadCustomers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initList() {
        listView = findView(R.id.lv_customer);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    private void loadCustomers() {
        CustomerDao customerDao = new CustomerDao(getActivity());
        List<com.ld.order.db.Customer> dbCustomers = customerDao.findAll();
        // When findAll returns null, the adapter keeps its empty list.
        if (dbCustomers != null) {
            List<Customer> customers = new ArrayList<Customer>();
            for (com.ld.order.db.Customer dbCust : dbCustomers) {
                // Only the listed fields are copied, and id and timestamps are left out. The model
                // object goes into an Intent extra later, so its type must be Serializable or
                // Parcelable.
                Customer customer = new Customer();
                customer.uid = dbCust.uid;
                customer.name = dbCust.name;
                customer.phone = dbCust.phone;
                customer.provinceId = dbCust.provinceId;
                customer.cityId = dbCust.cityId;
                customer.areaId = dbCust.areaId;
                customer.detailAddr = dbCust.detailAddr;
                customer.extra = dbCust.extra;
                customer.extraContactInfo = dbCust.extraContactInfo;
                customers.add(customer);
            }
            adapter.setCustomers(customers);
        }
    }

    /**
     * The listener is assigned when the fragment is constructed, so it exists before initList
     * registers it.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position maps straight into the adapter's list, since the list has no header
            // rows.
            Customer customer = adapter.getCustomer(position);
            Intent intent = new Intent();
            intent.putExtra("customer", customer);
            getActivity().setResult(Activity.RESULT_OK, intent);
            goBack();
        }
    };
}
