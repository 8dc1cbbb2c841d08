/*
 * Data-model order with customer and supplier, product lines, shipping fields, debts and postage;
 * getSum totals the lines plus postage.
 */
package com.ld.order.data.model;

import java.util.List;

public class Order extends Model {

	private static final long serialVersionUID = -7347675295724010187L;

	// 记录id
	public long id;

	// 记录类型
	public int type;

	// 货主类型
	public int consignorType;

	// 交易时间
	public long orderTime;

	// 客户
	public Customer customer;

	// 供应商
	public Customer supplier;

	// 交易商品项
	public List<OrderProduct> orderProductList;

	// 快递公司邮件编号
	public String mailComNo;

	// 邮递公司
	public String mailCompany;

	// 邮递单号
	public String mailNumber;

	// 欠款
	public float debts;

	// 邮费
	public int postage;

	// 备注
	public String remarks;

	// 附加数据
	public String extra;

	public float getSum() {
		float sum = 0f;
		if (orderProductList != null) {
			for (OrderProduct ops : orderProductList) {
				float price = ops.product.price;
				sum += price * ops.count;
			}
		}
		return sum + postage;
	}

	@Override
	public String toString() {
		// Only type, orderTime and extra appear in the text.
		return "[type=" + type + " orderTime=" + orderTime + " extra=" + extra
				+ "]";
	}

}
