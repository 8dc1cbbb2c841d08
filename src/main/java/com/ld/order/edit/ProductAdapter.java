/*
 * Backs a list view with an in-memory list of Product models and shows each product's name in a
 * text_item view, reusing the view the list passes back when there is one. setProducts replaces
 * the whole list and tells the view to redraw.
 */
package com.ld.order.edit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ld.order.R;
import com.ld.order.data.model.Product;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Product> products;

	public ProductAdapter(Context ctx) {
		inflater = LayoutInflater.from(ctx);
		products = new ArrayList<Product>();
	}

	/**
	 * Copies the given items into the adapter's own list, so later changes to the caller's list
	 * are not seen until setProducts is called again.
	 */
	public void setProducts(List<Product> products) {
		this.products.clear();
		this.products.addAll(products);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return getProduct(position);
	}

	public Product getProduct(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever setProducts replaces or reorders the
		// rows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The inflated root is cast to TextView below, so text_item must have a TextView as
			// its root.
			convertView = inflater.inflate(R.layout.text_item, null);
		}

		Product product = getProduct(position);
		if (product != null) {
			((TextView) convertView).setText(product.name);
		}
		return convertView;
	}

}
