/*
 * Adapts a list of strings to a ListView with one text_item row per entry. The position doubles as
 * the row id, and getItem returns the same string as getItemText.
 */
package com.ld.order.self;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ld.order.R;

import java.util.List;

public class StringListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> items;

    public StringListAdapter(Context context, List<String> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // The count follows the current size of the list passed to the constructor.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    public String getItemText(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is; only a null convertView inflates a new one.
        if (view == null) {
            view = inflater.inflate(R.layout.text_item, null);
        }
        String text = getItemText(position);
        if (text != null) {
            // The root view of text_item is used directly as the TextView.
            TextView textView = (TextView) view;
            textView.setText(text);
        }
        return view;
    }
}
