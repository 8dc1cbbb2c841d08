package com.ld.order.addr;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.ld.order.db.Area;
import com.ld.order.db.AreaDao;
import com.ld.order.db.City;

import java.util.List;

/**
 * Lists the areas of the City passed under "city". The picked Area comes back under "area".
 */
public class AreaListActivity extends RegionListActivity<Area> {

    public AreaListActivity() {
        super("选择区域", "area");
    }

    @Override
    protected List<Area> loadRows() {
        City city = (City) getIntent().getSerializableExtra("city");
        // Areas name their city by city id in father_id.
        return city != null ? new AreaDao(this).findByFatherId(city.cityID) : null;
    }

    @Override
    protected String nameOf(Area row) {
        return row.area;
    }

    public static void start(Fragment fragment, City city, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), AreaListActivity.class);
        intent.putExtra("city", city);
        fragment.startActivityForResult(intent, requestCode);
    }
}
