package com.ld.order.addr;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.ld.order.db.City;
import com.ld.order.db.CityDao;
import com.ld.order.db.Province;

import java.util.List;

/**
 * Lists the cities of the Province passed under "province". The picked City comes back under
 * "city".
 */
public class CityListActivity extends RegionListActivity<City> {

    public CityListActivity() {
        super("选择城市", "city");
    }

    @Override
    protected List<City> loadRows() {
        Province province = (Province) getIntent().getSerializableExtra("province");
        // Cities name their province by province id in father_id.
        return province != null ? new CityDao(this).findByFatherId(province.provinceID) : null;
    }

    @Override
    protected String nameOf(City row) {
        return row.city;
    }

    public static void start(Fragment fragment, Province province, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), CityListActivity.class);
        intent.putExtra("province", province);
        fragment.startActivityForResult(intent, requestCode);
    }
}
