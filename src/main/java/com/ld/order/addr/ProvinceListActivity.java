/*
 * Supplies RegionListActivity with every row that ProvinceDao.findAll returns, each named by its
 * province field; the tapped Province goes back to the starting fragment's onActivityResult under
 * "province".
 */
package com.ld.order.addr;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.ld.order.db.Province;
import com.ld.order.db.ProvinceDao;

import java.util.List;

/**
 * Lists the provinces of the area database. The picked Province comes back under "province".
 */
public class ProvinceListActivity extends RegionListActivity<Province> {

    public ProvinceListActivity() {
        super("选择省份", "province");
    }

    @Override
    protected List<Province> loadRows() {
        return new ProvinceDao(this).findAll();
    }

    @Override
    protected String nameOf(Province row) {
        return row.province;
    }

    /**
     * No extras are put, since loadRows reads none.
     */
    public static void start(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), ProvinceListActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }
}
