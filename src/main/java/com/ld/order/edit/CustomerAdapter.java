/*
 * A ListView adapter over its own list of customers. Each row is a single TextView showing the
 * customer's name.
 */
package com.ld.order.edit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ld.order.R;
import com.ld.order.data.model.Customer;

import java.util.ArrayList;
import java.util.List;

/**
 * 供选择客户页面使用的客户列表适配器
 */
public class CustomerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Customer> customers;

    public CustomerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        customers = new ArrayList<Customer>();
    }

    public void setCustomers(List<Customer> customers) {
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list do not affect what is shown.
        this.customers.clear();
        this.customers.addAll(customers);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return customers.size();
    }

    public Customer getCustomer(int position) {
        return customers.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getCustomer(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, not any customer key.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The root of the text_item layout must be a TextView, because the whole row view is
            // cast to one below.
            view = inflater.inflate(R.layout.text_item, null);
        }

        Customer customer = getCustomer(position);
        // A null entry leaves the recycled row's old text in place.
        if (customer != null) {
            TextView tv = (TextView) view;
            tv.setText(customer.name);
        }
        return view;
    }
}
