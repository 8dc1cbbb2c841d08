/*
 * Row linking an order and a product by text ids, both NOT NULL, with the quantity as an integer.
 */
package com.ld.order.db;

import com.ld.order.db.Column.ColumnType;

public class OrderProduct extends DTable {

	// 产品id
	@Column(type = ColumnType.TEXT, name = "product_id", nullable = false)
	public String productId = "";

	// 订单id
	@Column(type = ColumnType.TEXT, name = "order_id", nullable = false)
	public String orderId = "";

	// 数量
	@Column(type = ColumnType.INTEGER)
	public int count;

}
