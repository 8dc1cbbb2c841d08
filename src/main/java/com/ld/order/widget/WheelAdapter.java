/*
 * Supplies indexed item text and values, the item count and the longest text length for a wheel.
 */
package com.ld.order.widget;

public interface WheelAdapter {
    String getItem(int index);

    int getItemCount();

    int getItemValue(int index);

    int getMaxTextLength();
}
