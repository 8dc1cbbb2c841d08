/*
 * Wraps a DropDownPopup anchored to a view and backed by an ItemList. Callers add entries through
 * getItems(), then call refreshItems() to push their texts into the adapter, then call show(). A
 * click dismisses the popup and passes the ListItem at the clicked position to the callback. The
 * callback's boolean result is not used.
 */
package com.ld.order.picker;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.ld.order.widget.DropDownAdapter;
import com.ld.order.widget.DropDownPopup;

import java.util.ArrayList;
import java.util.List;

public class ItemPopup {
    private DropDownPopup popup;
    private DropDownAdapter listAdapter;
    private ItemList items;
    private OnItemPickListener callback;

    public interface OnItemPickListener {
        boolean onItemPicked(ListItem item);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            popup.dismiss();
            if (callback != null) {
                // The position indexes ItemList directly, so refreshItems must run after any
                // change to keep the shown rows and the entries aligned.
                callback.onItemPicked(items.getItems().get(position));
            }
        }
    };

    public ItemPopup(Context context, View anchor) {
        popup = new DropDownPopup(context);
        popup.setAnchorView(anchor);
        popup.setOnItemClickListener(itemClickListener);
        listAdapter = new DropDownAdapter(context);
        popup.setAdapter(listAdapter);

        items = new ItemList();
    }

    public void setCallback(OnItemPickListener callback) {
        this.callback = callback;
    }

    public ItemList getItems() {
        return items;
    }

    /**
     * Rebuilds the text list in ItemList order, so row i shows the text of entry i.
     */
    public void refreshItems() {
        List<CharSequence> texts = new ArrayList<CharSequence>();
        for (ListItem listItem : this.items.getItems()) {
            texts.add(listItem.text);
        }
        listAdapter.setItems(texts);
    }

    public void show() {
        popup.show();
    }
}
