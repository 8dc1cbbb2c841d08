/*
 * Supplies a list of character sequences to an Android list as one inflated text row per entry,
 * using the position itself as the item id. getItem and getView both read through getText, so they
 * always see the same backing list; setItems replaces that list's contents in place and then tells
 * attached views to redraw.
 */
package com.ld.order.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ld.order.R;

import java.util.ArrayList;
import java.util.List;

public class DropDownAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<CharSequence> items;

    @Override
    public Object getItem(int position) {
        return getText(position);
    }

    public DropDownAdapter(Context context) {
        this(context, null);
    }

    /**
     * When a non-null list is passed in, it becomes the backing list itself rather than a copy, so
     * later setItems calls clear and refill that same list object.
     */
    public DropDownAdapter(Context context, List<CharSequence> items) {
        inflater = LayoutInflater.from(context);
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<>();
        }
    }

    public void setItems(List<CharSequence> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    public CharSequence getText(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; the inflated layout's root must be a TextView, because
        // the row is cast to one before its text is set.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.dropdown_list_item, null);
        }
        CharSequence text = getText(position);
        // A null entry leaves the row's text untouched, so a recycled row keeps whatever text it
        // showed before.
        if (text != null) {
            ((TextView) convertView).setText(text);
        }
        return convertView;
    }
}
