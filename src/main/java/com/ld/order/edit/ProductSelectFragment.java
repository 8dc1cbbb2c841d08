/*
 * Lets the user pick one product from the local database and hands it back to the calling
 * activity. The adapter is created in onCreate; once the activity exists, initViews attaches it to
 * the list and loadProducts fills it from ProductDao rows that are not deleted, each copied into a
 * model Product. Tapping a row puts that product into the result Intent under "product", sets
 * result code 5 and goes back.
 */
package com.ld.order.edit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ld.order.BaseFragment;
import com.ld.order.R;
import com.ld.order.data.model.Product;
import com.ld.order.db.ProductDao;
import com.ld.order.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ProductSelectFragment extends BaseFragment {

	private static final Logger logger = Logger.forClass(ProductSelectFragment.class);
	
	private ListView listView;
	private ProductAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("选择产品");
		// Created here so that it already exists when onActivityCreated attaches it to the list
		// and loads rows into it.
		adapter = new ProductAdapter(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_product_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
		// Runs after initViews, so the rows go into the adapter the list is already showing.
		loadProducts();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	private void initViews() {
		listView = findView(R.id.lv_product);
		
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(adapter);
	}

	/**
	 * Copies uid, name, count and price from each database row into a model Product. If listNotDeleted
	 * returns null, the adapter keeps its current rows, which are empty on first load.
	 */
	private void loadProducts() {
		ProductDao dao = new ProductDao(getActivity());
		List<com.ld.order.db.Product> products = dao.listNotDeleted();
		if (products != null) {
			List<Product> res = new ArrayList<Product>();
			for (com.ld.order.db.Product product : products) {
				Product p = new Product();
				p.uid = product.uid;
				p.name = product.name;
				p.count = product.count;
				p.price = product.price;
				res.add(p);
			}
			adapter.setProducts(res);
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position comes straight from the list, so it always indexes the adapter's
			// current rows.
			Product product = adapter.getProduct(position);
			Intent data = new Intent();
			// Whoever started this screen must read the choice under the key "product" with result
			// code 5.
			data.putExtra("product", product);
			getActivity().setResult(5, data);
			goBack();
		}
		
	};

}
