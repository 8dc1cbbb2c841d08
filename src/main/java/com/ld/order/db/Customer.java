/*
 * Customer table row stored through BaseDao; text fields default to empty strings, so a new row
 * writes empty text rather than the text null.
 */
package com.ld.order.db;

import com.ld.order.db.Column.ColumnType;

public class Customer extends DTable {

	@Column(type = ColumnType.TEXT, nullable = false)
	public String name = "";

	// 省id
	@Column(type = ColumnType.INTEGER, name = "province_id")
	public long provinceId;
	
	// 城市id
	@Column(type = ColumnType.INTEGER, name = "city_id")
	public long cityId;

	// 地区id
	@Column(type = ColumnType.INTEGER, name = "area_id")
	public long areaId;

	// 地址
	@Column(type = ColumnType.TEXT, name = "detail_addr")
	public String detailAddr = "";

	// 电话
	@Column(type = ColumnType.TEXT)
	public String phone = "";

	@Column(type = ColumnType.TEXT)
	public String extra = "";
	
	@Column(type = ColumnType.TEXT, name = "extra_contact_info")
	public String extraContactInfo = "";

}
