/*
 * Serializable data holder for a customer: name, province, city and area ids, address, phone, a
 * list of PayInfo bank accounts and extra contact text.
 */
package com.ld.order.data.model;

import java.util.List;

public class Customer extends Model {

	private static final long serialVersionUID = 5178547574653161736L;

	public long id;

	// 客户名称
	public String name;

	// 省份id
	public long provinceId;

	// 城市id
	public long cityId;

	// 区域id
	public long areaId;

	// 详细地址
	public String detailAddr;

	// 电话
	public String phone;

	// 开户行信息
	public List<PayInfo> payInfos;

	public String extra;

	// 其他联系人
	public String extraContactInfo;
	
}
