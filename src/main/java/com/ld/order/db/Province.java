/*
 * Province table row with province_id and the province name, both NOT NULL, and no parent column
 * unlike City and Area.
 */
package com.ld.order.db;

import com.ld.order.db.Column.ColumnType;

import java.io.Serializable;

public class Province extends BaseModel implements Serializable {

	private static final long serialVersionUID = -4259050323814370687L;

	@Column(type = ColumnType.INTEGER, name = "province_id", nullable = false)
	public int provinceID;

	@Column(type = ColumnType.TEXT, nullable = false)
	public String province;
}
