/*
 * Robolectric check that the side menu's analytics entry starts the analytics activity and that
 * its bar chart draws the last seven days of sales. The test seeds orders, lays the chart out at
 * 700 × 300 on a bitmap canvas, draws it, and compares the text and rounded rectangles the shadow
 * canvas recorded. It then empties the chart and checks that setData asks for a redraw.
 */
package com.ld.order.menu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.ld.order.MainActivity;
import com.ld.order.analytics.AnalyticsCenterActivity;
import com.ld.order.db.Product;
import com.ld.order.view.BarChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.ld.order.menu.SideMenu.earlierToday;
import static com.ld.order.menu.SideMenu.midnight;
import static com.ld.order.menu.SideMenu.order;
import static com.ld.order.menu.SideMenu.product;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Legacy graphics mode makes ShadowCanvas record drawn text and round rects, which the assertions
 * read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AnalyticsCenterTest {

    /**
     * One day in milliseconds, held as a long so that products such as 7 * DAY use long
     * arithmetic.
     */
    private static final long DAY = 24 * 3600000L;

    @Test
    public void showsTheSalesOfTheLastSevenDaysAsBars() {
        // At price 10, today's sale of 3 with 5 postage yields 35 and the drop-ship of 2 two days
        // ago yields 20. The purchase of 9 is not counted, and the order from seven days back
        // falls outside the window of today plus six earlier days.
        Product tea = product(10f, 50);
        order(1, earlierToday(), 5, tea, 3);
        order(2, earlierToday(), 0, tea, 9);
        // Placing orders one hour past a day's midnight keeps their times clear of the day
        // boundary.
        order(3, midnight() - 2 * DAY + 3600000, 0, tea, 2);
        order(1, midnight() - 7 * DAY + 3600000, 0, tea, 4);

        MainActivity activity = SideMenu.start().get();
        SideMenu.click(activity, SideMenu.ANALYTICS);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnalyticsCenterActivity.class.getName(), intent.getComponent().getClassName());
        // The intent captured from the main activity is replayed into a new controller, since
        // Robolectric does not start the target activity itself.
        AnalyticsCenterActivity analytics = Robolectric.buildActivity(AnalyticsCenterActivity.class, intent).setup().get();

        BarChart chart = find(analytics.findViewById(android.R.id.content));
        Canvas canvas = new Canvas(Bitmap.createBitmap(700, 300, Bitmap.Config.ARGB_8888));
        // The chart is laid out by hand at the canvas size so the slot positions are fixed: 700 /
        // 7 = 100 per day.
        chart.layout(0, 0, 700, 300);
        chart.draw(canvas);
        ShadowCanvas shadow = Shadow.extract(canvas);

        // Values over the bars of days with sales, then the seven day labels, oldest first.
        List<String> expected = new ArrayList<String>(Arrays.asList("20", "35"));
        // Labels use the default locale and the same one-hour offset as the seeded orders; i = 6
        // is the oldest day.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd", Locale.getDefault());
        for (int i = 6; i >= 0; i--) {
            expected.add(format.format(midnight() - i * DAY + 3600000));
        }
        List<String> drawn = new ArrayList<String>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            drawn.add(shadow.getDrawnTextEvent(i).text);
        }
        assertEquals(expected, drawn);
        // Bars in the slots of two days ago and today (slot width 100, inset 20).
        assertEquals(2, shadow.getRoundRectPaintHistoryCount());
        // Two days ago is slot 6 − 2 = 4, so its bar starts at 4 × 100 + 20 = 420; today is slot
        // 6, so its bar starts at 620.
        assertEquals(420f, shadow.getDrawnRoundRect(0).left, 0.1f);
        assertEquals(620f, shadow.getDrawnRoundRect(1).left, 0.1f);

        // Emptied, the chart is drawn again, so no old bar stays on screen.
        shadowOf(chart).clearWasInvalidated();
        chart.setData(new ArrayList<Integer>(), new ArrayList<String>());
        assertTrue(shadowOf(chart).wasInvalidated());
    }

    /**
     * Depth-first search in child order that returns the first BarChart found, or null if the tree
     * holds none, in which case the layout call above throws.
     */
    private static BarChart find(View view) {
        if (view instanceof BarChart) {
            return (BarChart) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BarChart chart = find(((ViewGroup) view).getChildAt(i));
                if (chart != null) {
                    return chart;
                }
            }
        }
        return null;
    }
}
