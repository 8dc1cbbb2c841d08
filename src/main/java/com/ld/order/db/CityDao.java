/*
 * City lookups that run on AreaDatabase's database rather than the DatabaseHelper one BaseDao uses
 * by default.
 */
package com.ld.order.db;

import android.content.Context;

import java.util.List;

public class CityDao extends BaseDao<City> {

	public CityDao(Context context) {
		super(context, City.class);
	}

	/**
	 * The long id is turned into a string and matched against city_id.
	 */
	public City findByCityId(long cityId) {
		AreaDatabase db = AreaDatabase.getInstance();

		return findByColumn(db.getDatabase(), "city_id",
				String.valueOf(cityId));
	}

	public List<City> findByFatherId(int fatherId) {
		AreaDatabase db = AreaDatabase.getInstance();

		return query(db.getDatabase(), "father_id=?",
				new String[] { String.valueOf(fatherId) }, null, null, null);
	}

}
