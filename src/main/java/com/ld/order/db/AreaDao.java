/*
 * Area lookups that run on AreaDatabase's database rather than the DatabaseHelper one BaseDao uses
 * by default.
 */
package com.ld.order.db;

import android.content.Context;

import java.util.List;

public class AreaDao extends BaseDao<Area> {

	public AreaDao(Context context) {
		super(context, Area.class);
	}

	public Area findByAreaId(long areaId) {
		AreaDatabase db = AreaDatabase.getInstance();

		return findByColumn(db.getDatabase(), "area_id",
				String.valueOf(areaId));
	}

	/**
	 * Every area whose father_id equals the given id; an empty list when none match.
	 */
	public List<Area> findByFatherId(int fatherId) {
		AreaDatabase db = AreaDatabase.getInstance();

		return query(db.getDatabase(), "father_id=?",
				new String[] { String.valueOf(fatherId) }, null, null, null);
	}

}
