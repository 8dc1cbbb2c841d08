/*
 * An adapter for courier companies grouped by sort letter. A row shows a group header only when it
 * is the first row carrying its letter, and the "@" group gets a fixed title. Section numbers are
 * the character codes of sort letters, and getPositionForSection lets a side bar jump to a letter.
 * The list passed in must already be sorted so each letter's rows are contiguous.
 */
package com.ld.order.edit;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ld.order.R;
import com.ld.order.data.model.SortModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 供选择快递公司页面使用的快递公司列表适配器
 */
public class ExpressComAdapter extends BaseAdapter implements SectionIndexer {
    private LayoutInflater inflater;
    private List<SortModel> sortModels;

    public ExpressComAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        sortModels = new ArrayList<SortModel>();
    }

    /**
     * Copies into the adapter's own list, so the caller's later sorting or changes do not reach
     * the adapter.
     */
    public void setModels(List<SortModel> sortModels) {
        this.sortModels.clear();
        this.sortModels.addAll(sortModels);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sortModels.size();
    }

    public SortModel getModel(int position) {
        return sortModels.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getModel(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The holder is cached in the view tag, so recycled rows skip the findViewById calls.
        ViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.express_com_item, null);

            holder = new ViewHolder();
            holder.categoryView = (TextView) view.findViewById(R.id.tv_catagory);
            holder.nameView = (TextView) view.findViewById(R.id.tv_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        SortModel model = getModel(position);
        if (model != null) {
            // For letters "@","@","A", row 2 has section 'A' (65), and the first row with 'A' is
            // 2, so its header shows. Row 1 maps to '@', whose first row is 0, so its header is
            // hidden.
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section)) {
                holder.categoryView.setVisibility(View.VISIBLE);
                String letter = model.getSortLetter();
                // The "@" group is shown with the Chinese title for common couriers instead of the
                // symbol.
                if ("@".equals(letter)) {
                    letter = "常用快递";
                }
                holder.categoryView.setText(letter);
            } else {
                holder.categoryView.setVisibility(View.GONE);
            }

            String name = model.getExpressCom().name;
            if (!TextUtils.isEmpty(name)) {
                // A leading '*' is removed for display only, and the stored name keeps it.
                if (name.charAt(0) == '*') {
                    name = name.substring(1);
                }
                holder.nameView.setText(name);
            } else {
                holder.nameView.setText("");
            }
        }
        return view;
    }

    @Override
    public Object[] getSections() {
        // No section labels are supplied. Navigation goes only through getPositionForSection.
        return null;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the character code of the first letter, for example 'A' gives 65 and '@' gives
        // 64.
        return sortModels.get(position).getSortLetter().charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        // A linear scan that compares the uppercased first character with the section. It returns
        // -1 when no row has that letter.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = sortModels.get(i).getSortLetter();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    static class ViewHolder {
        TextView categoryView;
        TextView nameView;
    }
}
