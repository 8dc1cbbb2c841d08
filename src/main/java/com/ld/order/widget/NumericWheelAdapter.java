/*
 * Maps wheel positions onto the inclusive integer range from minValue to maxValue, with index 0 at
 * minValue. Each value is rendered with an optional format string. An index outside the range
 * gives null text or the value 0.
 */
package com.ld.order.widget;

public class NumericWheelAdapter implements WheelAdapter {
    private String format;
    private int maxValue;
    private int minValue;

    public NumericWheelAdapter() {
        this(0, 9);
    }

    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemCount()) {
            return null;
        }
        // Example: with min 5 and max 10 there are 6 items, and index 2 gives 7.
        int value = this.minValue + index;
        return this.format != null ? String.format(this.format, value) : Integer.toString(value);
    }

    @Override
    public int getItemValue(int index) {
        if (index < 0 || index >= getItemCount()) {
            return 0;
        }
        return this.minValue + index;
    }

    @Override
    public int getItemCount() {
        return (this.maxValue - this.minValue) + 1;
    }

    @Override
    public int getMaxTextLength() {
        // Example: min -12 and max 5 give the widest magnitude 12, which is two digits, plus one
        // for the minus sign, so 3.
        int maxLen = Integer.toString(Math.max(Math.abs(this.maxValue), Math.abs(this.minValue))).length();
        return this.minValue < 0 ? maxLen + 1 : maxLen;
    }
}
