/*
 * Order line pairing a Product, preset to an empty instance, with a count starting at 1.
 */
package com.ld.order.data.model;

public class OrderProduct extends Model {

	private static final long serialVersionUID = 1L;

	// 序号
	public long id;

	// 产品对象
	public Product product = new Product();

	// 产品数量
	public int count = 1;

}
