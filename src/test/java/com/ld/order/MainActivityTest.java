/*
 * Builds MainActivity under Robolectric and drains the main looper. It then checks the application
 * class, the four pager tabs with their titles in order, and the sliding menu that is open on a
 * first start: the account row, followed by five screen rows.
 */
package com.ld.order;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.ld.order.app.OrderApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFourTabsAndTheMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work that setup posted to the main looper, so the pager and the menu are
        // filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(RuntimeEnvironment.getApplication() instanceof OrderApplication);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        String[] tabs = {"新建订单", "订单查询", "客户管理", "商品管理"};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], pager.getAdapter().getPageTitle(i));
        }

        // The first start shows the menu: the account row, then the five screens.
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        ListView menu = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(6, menu.getAdapter().getCount());
        String[] rows = {"我的资料", "统计中心", "设置", "分享", "用户反馈"};
        for (int i = 0; i < rows.length; i++) {
            // Offsetting by one skips the account row at index 0: for i = 0 the row at position 1
            // is compared with rows[0], and for i = 4 the row at position 5 with rows[4].
            TextView row = (TextView) menu.getAdapter().getView(i + 1, null, menu);
            assertEquals(rows[i], row.getText().toString());
        }
    }
}
