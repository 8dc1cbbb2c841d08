/*
 * Callback receiving a wheel view's old and new values on change.
 */
package com.ld.order.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheelView, int oldValue, int newValue);
}
