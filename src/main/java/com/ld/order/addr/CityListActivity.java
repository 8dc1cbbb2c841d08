package com.ld.order.addr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ld.order.BaseActivity;
import com.ld.order.db.City;
import com.ld.order.db.CityDao;
import com.ld.order.db.Province;
import com.ld.order.self.StringListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cities of the Province passed under "province". The picked City comes back under
 * "city" with RESULT_OK; going back returns no data.
 */
public class CityListActivity extends BaseActivity {

    private List<City> cities;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent data = new Intent();
            data.putExtra("city", cities.get(position));
            setResult(RESULT_OK, data);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Province province = (Province) getIntent().getSerializableExtra("province");
        getSupportActionBar().setTitle("选择城市");

        // Cities name their province by province id in father_id.
        if (province != null) {
            cities = new CityDao(this).findByFatherId(province.provinceID);
        }
        if (cities == null) {
            cities = new ArrayList<City>();
        }

        List<String> names = new ArrayList<String>();
        for (City city : cities) {
            names.add(city.city);
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new StringListAdapter(this, names));
        listView.setOnItemClickListener(itemClickListener);
        setContentView(listView);
    }

    public static void start(Fragment fragment, Province province, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), CityListActivity.class);
        intent.putExtra("province", province);
        fragment.startActivityForResult(intent, requestCode);
    }
}
