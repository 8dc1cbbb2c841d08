/*
 * Pay account table row tied to a customer by a text id; pay_type is NOT NULL and the account text
 * fields start empty.
 */
package com.ld.order.db;

import com.ld.order.db.Column.ColumnType;

public class PayInfo extends DTable {

	// 客户id
	@Column(type = ColumnType.TEXT, name = "customer_id")
	public String customerId = "";

	// 支付类别
	@Column(type = ColumnType.INTEGER, name = "pay_type", nullable = false)
	public int payType;

	// 账号
	@Column(type = ColumnType.TEXT, name = "account_no")
	public String accountNo = "";

	// 账号名称
	@Column(type = ColumnType.TEXT, name = "account_name")
	public String accountName = "";

	// 开户行
	@Column(type = ColumnType.TEXT)
	public String bankName = "";

	// 开户行地址
	@Column(type = ColumnType.TEXT, name = "bank_addr")
	public String bankAddr = "";

}
