package com.ld.order.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.order.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker dialog with year, month and day wheels. Dates go in and come out as yyyy-MM-dd
 * text. The confirm listener runs when the confirm button closes the dialog.
 */
public class CalendarPicker extends AlertDialog {

    private static final Logger logger = Logger.forClass(CalendarPicker.class);

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Years offered before and after the current year.
     */
    private static final int YEAR_SPAN = 20;

    private WheelView yearWheel;

    private WheelView monthWheel;

    private WheelView dayWheel;

    private NumericWheelAdapter yearAdapter;

    private NumericWheelAdapter monthAdapter;

    private View.OnClickListener confirmListener;

    /**
     * Keeps the day wheel's range matching the picked year and month.
     */
    private OnWheelChangedListener dateChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheelView, int oldValue, int newValue) {
            updateDays();
        }
    };

    public CalendarPicker(Context context) {
        super(context);
        setTitle("选择日期");

        Calendar today = Calendar.getInstance();
        int thisYear = today.get(Calendar.YEAR);

        yearAdapter = new NumericWheelAdapter(thisYear - YEAR_SPAN, thisYear + YEAR_SPAN);
        monthAdapter = new NumericWheelAdapter(1, 12, "%02d");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, padding / 2);

        yearWheel = addWheel(context, layout, "年", 3);
        monthWheel = addWheel(context, layout, "月", 2);
        dayWheel = addWheel(context, layout, "日", 2);

        yearWheel.setAdapter(yearAdapter);
        monthWheel.setAdapter(monthAdapter);

        setView(layout);

        setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
        setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmListener != null) {
                    confirmListener.onClick(getButton(which));
                }
            }
        });

        setCalendar(today);

        yearWheel.addChangingListener(dateChangedListener);
        monthWheel.addChangingListener(dateChangedListener);
    }

    private WheelView addWheel(Context context, LinearLayout layout, String unit, int weight) {
        WheelView wheel = new WheelView(context);
        layout.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));

        TextView unitView = new TextView(context);
        unitView.setText(unit);
        layout.addView(unitView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return wheel;
    }

    /**
     * Shows the given yyyy-MM-dd date on the wheels. Text that does not parse leaves the wheels
     * as they are; years outside the offered range go to the nearest one.
     */
    public void setDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(date));
            setCalendar(calendar);
        } catch (ParseException e) {
            logger.warn("invalid date. date={}", date);
        }
    }

    /**
     * The picked date as yyyy-MM-dd text.
     */
    public String getDate() {
        return String.format(Locale.getDefault(), "%04d-%02d-%02d", getYear(), getMonth(),
                dayWheel.getCurrentItem() + 1);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    private void setCalendar(Calendar calendar) {
        yearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - yearAdapter.getItemValue(0));
        monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
        updateDays();
        dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
    }

    private int getYear() {
        return yearAdapter.getItemValue(yearWheel.getCurrentItem());
    }

    private int getMonth() {
        return monthAdapter.getItemValue(monthWheel.getCurrentItem());
    }

    /**
     * Gives the day wheel as many days as the picked month has. A day past the new end moves to
     * the last day.
     */
    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(getYear(), getMonth() - 1, 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        WheelAdapter adapter = dayWheel.getAdapter();
        if (adapter == null || adapter.getItemCount() != days) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, days, "%02d"));
        }
    }
}
