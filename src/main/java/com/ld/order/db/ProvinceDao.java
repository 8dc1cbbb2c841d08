/*
 * Province lookups run against the handle held by AreaDatabase, which is passed to BaseDao's
 * overloads that take a handle. AreaDatabase.init must already have run.
 */
package com.ld.order.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class ProvinceDao extends BaseDao<Province> {
    public ProvinceDao(Context context) {
        super(context, Province.class);
    }

    public Province getByProvinceId(long provinceId) {
        SQLiteDatabase dbHandle = AreaDatabase.getInstance().getDatabase();
        // Matches on the province_id column, not on the _id primary key.
        return findByColumn(dbHandle, "province_id", String.valueOf(provinceId));
    }

    @Override
    public List<Province> findAll() {
        SQLiteDatabase dbHandle = AreaDatabase.getInstance().getDatabase();
        return findAll(dbHandle);
    }
}
