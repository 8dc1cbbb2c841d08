/*
 * Plain holder for a picker entry: an id, start and end integers, and display text. ItemPopup
 * shows only the text and hands the whole entry to its pick callback.
 */
package com.ld.order.picker;

public class ListItem {
    public int id;
    public int start;
    public int end;
    public CharSequence text;

    public ListItem(int id, int start, int end, CharSequence text) {
        this.id = id;
        this.start = start;
        this.end = end;
        this.text = text;
    }
}
