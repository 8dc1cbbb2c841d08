/*
 * Product table row with a required name, a REAL price and an integer count.
 */
package com.ld.order.db;

import com.ld.order.db.Column.ColumnType;

public class Product extends DTable {

	// 产品名称
	@Column(type = ColumnType.TEXT, nullable = false)
	public String name = "";

	// 销售价格
	@Column(type = ColumnType.REAL)
	public float price;

	// 数量
	@Column(type = ColumnType.INTEGER)
	public int count;

}
