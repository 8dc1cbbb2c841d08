/*
 * Customer table operations on top of BaseDao: save picks insert or update, and the OrNew finders
 * return an existing row or an unsaved Customer.
 */
package com.ld.order.db;

import android.content.Context;

import java.util.List;

public class CustomerDao extends BaseDao<Customer> {

	public CustomerDao(Context context) {
		super(context, Customer.class);
	}

	/**
	 * New records are inserted and return the row id; existing ones get upload reset to 0, marking
	 * them not uploaded, are updated and return their own id.
	 */
	public long save(Customer customer) {
		long id;
		if (customer.isNewRecord()) {
			id = insert(customer);
		} else {
			customer.upload = 0;
			update(customer);
			id = customer.id;
		}
		return id;
	}

	public long deleteByUid(String uid) {
		return deleteByColumn("uid", uid);
	}

	/**
	 * Never returns null; a miss gives a new Customer with its own fresh uid.
	 */
	public Customer findByIdOrNew(long id) {
		Customer customer = findById(id);
		if (customer == null) {
			customer = new Customer();
		}
		return customer;
	}

	/**
	 * On a miss the new Customer takes the searched uid in place of its generated one.
	 */
	public Customer findByUidOrNew(String uid) {
		Customer customer = findByUid(uid);
		if (customer == null) {
			customer = new Customer();
			customer.uid = uid;
		}
		return customer;
	}
	
	public Customer findByNameOrNew(String name) {
		Customer customer = findByName(name);
		if (customer == null) {
			customer = new Customer();
			customer.name = name;
		}
		return customer;
	}
	
	public Customer findByName(String name) {
		return findByColumn("name", name);
	}

	public Customer findByUid(String uid) {
		return findByColumn("uid", uid);
	}

	public List<Customer> findUndeleted() {
		return query("del=?", new String[] { String.valueOf(0) },
				null, null, null);
	}

	/**
	 * Rows with upload 0, the state save leaves after every update.
	 */
	public List<Customer> findNotUploaded() {
		return query("upload=?",
				new String[] { String.valueOf(0) }, null, null, null);
	}

}
