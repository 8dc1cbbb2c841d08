/*
 * Data-model product with name, price and count; Order.getSum reads its price.
 */
package com.ld.order.data.model;

public class Product extends Model {

	private static final long serialVersionUID = 1L;

	public long id;
	
	public String name;
	
	public float price;
	
	public int count;
	
}
