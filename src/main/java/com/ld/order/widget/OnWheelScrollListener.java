/*
 * Callback for the start and the end of a wheel view's scrolling.
 */
package com.ld.order.widget;

public interface OnWheelScrollListener {
    void onScrollEnd(WheelView wheelView);

    void onScrollStart(WheelView wheelView);
}
