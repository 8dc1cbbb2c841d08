/*
 * An ordered, growable list of ListItem entries. addItem builds an entry, appends it and returns
 * it. getItems exposes the live list itself, so changes made through it are seen by ItemPopup.
 */
package com.ld.order.picker;

import java.util.ArrayList;
import java.util.List;

public class ItemList {
    private final List<ListItem> items;

    public ItemList() {
        items = new ArrayList<ListItem>();
    }

    public ListItem addItem(int id, int start, int end, CharSequence text) {
        ListItem item = new ListItem(id, start, end, text);
        items.add(item);
        return item;
    }

    public List<ListItem> getItems() {
        return items;
    }
}
