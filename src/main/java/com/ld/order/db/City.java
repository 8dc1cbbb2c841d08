/*
 * City table row with city_id, the city name and father_id for its parent, all NOT NULL; the ids
 * are int fields while CityDao looks up by long.
 */
package com.ld.order.db;

import com.ld.order.db.Column.ColumnType;

import java.io.Serializable;

public class City extends BaseModel implements Serializable {

	private static final long serialVersionUID = -4813369332757567839L;

	@Column(type = ColumnType.INTEGER, name = "city_id", nullable = false)
	public int cityID;

	@Column(type = ColumnType.TEXT, nullable = false)
	public String city;

	@Column(type = ColumnType.INTEGER, name = "father_id", nullable = false)
	public int fatherID;
}
