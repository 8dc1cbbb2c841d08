package com.ld.order.addr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ld.order.BaseActivity;
import com.ld.order.db.Area;
import com.ld.order.db.AreaDao;
import com.ld.order.db.City;
import com.ld.order.self.StringListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the areas of the City passed under "city". The picked Area comes back under "area" with
 * RESULT_OK; going back returns no data.
 */
public class AreaListActivity extends BaseActivity {

    private List<Area> areas;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent data = new Intent();
            data.putExtra("area", areas.get(position));
            setResult(RESULT_OK, data);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        City city = (City) getIntent().getSerializableExtra("city");
        getSupportActionBar().setTitle("选择区域");

        // Areas name their city by city id in father_id.
        if (city != null) {
            areas = new AreaDao(this).findByFatherId(city.cityID);
        }
        if (areas == null) {
            areas = new ArrayList<Area>();
        }

        List<String> names = new ArrayList<String>();
        for (Area area : areas) {
            names.add(area.area);
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new StringListAdapter(this, names));
        listView.setOnItemClickListener(itemClickListener);
        setContentView(listView);
    }

    public static void start(Fragment fragment, City city, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), AreaListActivity.class);
        intent.putExtra("city", city);
        fragment.startActivityForResult(intent, requestCode);
    }
}
