/*
 * Holds a code and message plus optional payloads: user, avatar URL, pay info, customers, products
 * or orders.
 */
package com.ld.order.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Result {

	public int code;

	public String msg;

	public User user;

	public String avatarUrl;

	@SerializedName("pay_info")
	public PayInfo payInfo;

	public List<Customer> customers;

	public List<Product> products;

	public List<Order> orders;

}
