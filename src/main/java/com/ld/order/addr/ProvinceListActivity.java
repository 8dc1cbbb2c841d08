package com.ld.order.addr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ld.order.BaseActivity;
import com.ld.order.db.Province;
import com.ld.order.db.ProvinceDao;
import com.ld.order.self.StringListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the provinces of the area database. The picked Province comes back under "province" with
 * RESULT_OK; going back returns no data.
 */
public class ProvinceListActivity extends BaseActivity {

    private List<Province> provinces;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent data = new Intent();
            data.putExtra("province", provinces.get(position));
            setResult(RESULT_OK, data);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("选择省份");

        provinces = new ProvinceDao(this).findAll();
        if (provinces == null) {
            provinces = new ArrayList<Province>();
        }

        List<String> names = new ArrayList<String>();
        for (Province province : provinces) {
            names.add(province.province);
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new StringListAdapter(this, names));
        listView.setOnItemClickListener(itemClickListener);
        setContentView(listView);
    }

    public static void start(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), ProvinceListActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }
}
