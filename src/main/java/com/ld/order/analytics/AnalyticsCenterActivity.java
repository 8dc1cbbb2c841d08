/*
 * Builds a dark screen in code with a title and a BarChart, then fills the chart once from
 * onCreate. loadSales walks seven day-long windows starting at local midnight, asks
 * MenuFragment.getSales for each window's total, rounds it to an int, and passes values and MM-dd
 * labels to the chart in matching order. Nothing reloads the chart after creation.
 */
package com.ld.order.analytics;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.order.BaseActivity;
import com.ld.order.MenuFragment;
import com.ld.order.R;
import com.ld.order.log.Logger;
import com.ld.order.view.BarChart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Shows the sales of the last seven days, today last, as a bar chart. A day's sales are counted
 * by the menu's MenuFragment.getSales.
 */
public class AnalyticsCenterActivity extends BaseActivity {

    private static final Logger logger = Logger.forClass(AnalyticsCenterActivity.class);

    private static final int DAYS = 7;

    private BarChart barChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.analytics_center);

        float density = getResources().getDisplayMetrics().density;
        // Sizes are given in dp and turned into pixels, e.g. at density 1.5 the 16dp padding is
        // 24px and the 300dp chart is 450px tall.
        int padding = (int) (16 * density);

        // The chart draws its labels and values in white, so the screen is dark.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xff333333);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(this);
        titleView.setText("最近七天销售额");
        titleView.setTextColor(0xffffffff);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        barChart = new BarChart(this);
        LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (300 * density));
        chartParams.topMargin = padding;
        layout.addView(barChart, chartParams);

        setContentView(layout);

        loadSales();
    }

    /**
     * Fills the chart with one bar per day, labelled MM-dd.
     */
    private void loadSales() {
        List<Integer> values = new ArrayList<Integer>();
        List<String> labels = new ArrayList<String>();

        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Midnight of the day DAYS - 1 back, i.e. six days ago, so the seventh window starts at
        // today's midnight and today's bar comes last.
        day.add(Calendar.DATE, -(DAYS - 1));

        for (int i = 0; i < DAYS; i++) {
            long start = day.getTimeInMillis();
            labels.add(String.format(Locale.getDefault(), "%02d-%02d",
                    day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE)));
            // Stepping by DATE rather than adding 24 hours keeps each window bounded by local
            // midnights across a daylight-saving change.
            day.add(Calendar.DATE, 1);
            long end = day.getTimeInMillis();

            float sales = MenuFragment.getSales(this, start, end);
            // Rounded to whole units for the chart, e.g. 12.5 becomes 13 and 12.4 becomes 12.
            values.add(Math.round(sales));
        }

        logger.debug("sales of last days. values={}", values);

        barChart.setData(values, labels);
    }
}
