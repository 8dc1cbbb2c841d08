/*
 * Order table row: type, consignor type, order time, customer and supplier as text ids, shipping
 * fields, debts and postage; text columns start empty.
 */
package com.ld.order.db;

import com.ld.order.db.Column.ColumnType;

public class Order extends DTable {

	// 类型
	@Column(type = ColumnType.INTEGER)
	public int type;

	// 货主类型
	@Column(type = ColumnType.INTEGER, name = "consignor_type")
	public int consignorType;

	// 交易时间
	@Column(type = ColumnType.INTEGER, name = "order_time", nullable = false)
	public long orderTime;

	// 客户id
	@Column(type = ColumnType.TEXT, name = "customer_id")
	public String customerId = "";

	// 供应商id
	@Column(type = ColumnType.TEXT, name = "supplier_id")
	public String supplierId = "";

	// 快递公司邮件编号
	@Column(type = ColumnType.TEXT, name = "mail_com_no")
	public String mailComNo = "";

	// 邮递公司
	@Column(type = ColumnType.TEXT, name = "mail_company")
	public String mailCompany = "";

	// 邮递单号
	@Column(type = ColumnType.TEXT, name = "mail_number")
	public String mailNumber = "";

	// 欠款
	@Column(type = ColumnType.REAL)
	public float debts;

	// 邮费
	@Column(type = ColumnType.INTEGER)
	public int postage;

	// 备注
	@Column(type = ColumnType.TEXT)
	public String remarks = "";

}
