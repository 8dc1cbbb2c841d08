package com.ld.order.util;

import com.ld.order.data.model.SortModel;

import java.util.Comparator;

/**
 * Orders by sort letter in SideBar order: "@" (the common companies) first, then A to Z.
 */
public class SortModelComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel lhs, SortModel rhs) {
        String left = lhs.getSortLetter();
        String right = rhs.getSortLetter();
        if (left.equals(right)) {
            return 0;
        } else if ("@".equals(left)) {
            return -1;
        } else if ("@".equals(right)) {
            return 1;
        }
        return left.compareTo(right);
    }
}
