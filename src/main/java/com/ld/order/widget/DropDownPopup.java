/*
 * Shows a list adapter's rows in a focusable popup window dropped below an anchor view, with its
 * height derived from the first row's measured height. Callers must set the adapter and the anchor
 * before calling show, because show reads both without checks. Item clicks are forwarded to the
 * inner ListView, and the popup closes through dismiss or an outside touch.
 */
package com.ld.order.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ld.order.R;
import com.ld.order.log.Logger;

public class DropDownPopup {
    private static final Logger logger = Logger.forClass(DropDownPopup.class);
    private View anchorView;
    private ListView listView;
    private PopupWindow popupWindow;
    /**
     * A non-zero value overrides the anchor's width when show sizes the popup.
     */
    private int width;

    public DropDownPopup(Context context) {
        this.listView = (ListView) LayoutInflater.from(context).inflate(R.layout.dropdown_listview, null);
        this.popupWindow = new PopupWindow(this.listView);
        this.popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.reg_dropdown_bg));
        this.popupWindow.setFocusable(true);
        // Combined with the background drawable set above, this lets a touch outside the window
        // close the popup.
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.update();
    }

    public void setAdapter(ListAdapter adapter) {
        this.listView.setAdapter(adapter);
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * Height is at most five rows. With a first row measured at 60 px, eight items give 300 px and
     * the list scrolls, three items give 180 px, and zero items give a height of 0.
     */
    public void show() {
        ListAdapter adapter = this.listView.getAdapter();
        int count = adapter.getCount();
        int itemHeight = 50;
        if (count > 0) {
            View item = adapter.getView(0, null, null);
            // Zero for both specs means unspecified, so the row reports its natural height with no
            // parent limits.
            item.measure(0, 0);
            itemHeight = item.getMeasuredHeight();
            // A row that measures as zero or negative falls back to the same 50 px default used
            // when the adapter is empty.
            if (itemHeight <= 0) {
                itemHeight = 50;
            }
        }
        // Falls back to the anchor's width when no explicit width is set
        this.popupWindow.setWidth(this.width != 0 ? this.width : this.anchorView.getWidth());
        if (count > 5) {
            this.popupWindow.setHeight(5 * itemHeight);
        } else {
            this.popupWindow.setHeight(itemHeight * count);
        }
        this.popupWindow.showAsDropDown(this.anchorView);
    }

    public void dismiss() {
        this.popupWindow.dismiss();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listView.setOnItemClickListener(listener);
    }
}
