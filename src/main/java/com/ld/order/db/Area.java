/*
 * Area table row mapped through @Column: area_id, the area name and father_id for its parent; all
 * three columns are created NOT NULL.
 */
package com.ld.order.db;

import com.ld.order.db.Column.ColumnType;

import java.io.Serializable;

public class Area extends BaseModel implements Serializable {

	private static final long serialVersionUID = -5599712769162041857L;
	
	@Column(type = ColumnType.INTEGER, name = "area_id", nullable = false)
	public long areaId;

	@Column(type = ColumnType.TEXT, nullable = false)
	public String area;

	@Column(type = ColumnType.INTEGER, name = "father_id", nullable = false)
	public long fatherId;

}
