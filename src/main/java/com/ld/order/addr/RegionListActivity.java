/*
 * Builds a plain ListView of names for the rows a subclass loads, and returns the tapped row.
 * onCreate calls loadRows once and maps each row through nameOf in the same order, so a list
 * position indexes rows directly. The click listener reads that position and finishes with the row
 * as a Serializable extra under resultKey.
 */
package com.ld.order.addr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ld.order.BaseActivity;
import com.ld.order.self.StringListAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists rows of the area database by name. The picked row comes back under the result key with
 * RESULT_OK; going back returns no data.
 */
public abstract class RegionListActivity<T extends Serializable> extends BaseActivity {

    /**
     * Fixed by each subclass constructor, e.g. "city" for CityListActivity, so callers read the
     * result under that key.
     */
    private final String title;

    private final String resultKey;

    private List<T> rows;

    protected RegionListActivity(String title, String resultKey) {
        this.title = title;
        this.resultKey = resultKey;
    }

    /**
     * The rows to list; null lists none.
     */
    protected abstract List<T> loadRows();

    protected abstract String nameOf(T row);

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent data = new Intent();
            data.putExtra(resultKey, rows.get(position));
            setResult(RESULT_OK, data);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(title);

        rows = loadRows();
        // A null from loadRows becomes an empty list, so the name loop and the click listener need
        // no null checks.
        if (rows == null) {
            rows = new ArrayList<T>();
        }

        List<String> names = new ArrayList<String>();
        for (T row : rows) {
            names.add(nameOf(row));
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new StringListAdapter(this, names));
        listView.setOnItemClickListener(itemClickListener);
        setContentView(listView);
    }
}
