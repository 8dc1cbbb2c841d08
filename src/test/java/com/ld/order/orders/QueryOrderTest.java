/*
 * Tests the order list on the second tab and the screens reached from it. Orders are written
 * straight through the DAOs at fixed March 2024 times, so seeding leaves stock as given. The list
 * is the pull-to-refresh ListView, whose adapter wraps the order rows between a header and a
 * footer; rows appear after the screen does, so each test waits on the wrapped count, then reads
 * by outer position, where 0 is the header and a date row precedes each day's orders, newest day
 * first.
 */
package com.ld.order.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.Wait;
import com.ld.order.db.Customer;
import com.ld.order.db.Order;
import com.ld.order.db.OrderDao;
import com.ld.order.db.OrderProduct;
import com.ld.order.db.OrderProductDao;
import com.ld.order.db.Product;
import com.ld.order.db.ProductDao;
import com.ld.order.edit.EditOrderActivity;
import com.ld.order.queryorder.ExpressDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static com.ld.order.orders.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QueryOrderTest {

    /**
     * clear() zeroes every field set() leaves alone, so the result depends only on date, hour and
     * the default time zone.
     */
    private static long day(int date, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, date, hour, 0);
        return calendar.getTimeInMillis();
    }

    private static Order order(int type, long time, Customer customer, Product product, int count) {
        Order order = new Order();
        order.type = type;
        order.orderTime = time;
        // Each seeded order has debts −1; the detail dialog test expects its unpaid text for such
        // an order.
        order.debts = -1f;
        // Type 2 takes the person as supplier and any other type as customer, matching the
        // purchase list showing the supplier's name.
        if (type == 2) {
            order.supplierId = customer.uid;
        } else {
            order.customerId = customer.uid;
        }
        new OrderDao(RuntimeEnvironment.getApplication()).save(order);
        link(order, product, count);
        return order;
    }

    /**
     * Writes only the link row; stock stays as seeded, so the edit tests can reckon from the
     * seeded counts.
     */
    private static void link(Order order, Product product, int count) {
        OrderProduct link = new OrderProduct();
        link.orderId = order.uid;
        link.productId = product.uid;
        link.count = count;
        new OrderProductDao(RuntimeEnvironment.getApplication()).save(link);
    }

    private static ListView list(Activity main) {
        return ((PullToRefreshListView) main.findViewById(R.id.lv_orders)).getRefreshableView();
    }

    /** The rows of the order list itself, without the pull indicator's header and footer. */
    private static HeaderViewListAdapter rows(Activity main) {
        // getWrappedAdapter on this gives the order and date rows without the pull header and
        // footer.
        return (HeaderViewListAdapter) list(main).getAdapter();
    }

    private static void waitForRows(final Activity main, final int count) throws Exception {
        // Polls until the wrapped adapter holds exactly count rows, date rows included: one day
        // with one order is 2.
        Wait.until(() -> rows(main).getWrappedAdapter().getCount() == count);
    }

    private static String rowText(Activity main, int position, int id) {
        ListView list = list(main);
        // Uses the outer adapter, so position 0 is the pull header and the first date row is 1.
        View row = list.getAdapter().getView(position, null, list);
        return text(row.findViewById(id));
    }

    @Test
    public void eachListShowsItsOrdersUnderDateHeaders() throws Exception {
        Customer buyer = customer("张三", "13800000000");
        Customer seller = customer("李四", "13900000000");
        Product apple = product("苹果", 8, 5f);
        // Sales make 2 date rows + 3 orders = 5: date 03-02 (count 1), its order 3 × 5 = 15, then
        // date 03-01 (count 2).
        order(1, day(1, 10), buyer, apple, 2);
        order(1, day(1, 11), buyer, apple, 1);
        order(1, day(2, 10), buyer, apple, 3);
        order(2, day(2, 9), seller, apple, 4);
        order(3, day(3, 9), buyer, apple, 1);
        MainActivity main = main(1);

        waitForRows(main, 5);
        assertEquals("2024-03-02", rowText(main, 1, R.id.tv_calendar));
        assertEquals("1", rowText(main, 1, R.id.tv_order_count));
        assertEquals("15元", rowText(main, 2, R.id.tv_sum));
        assertEquals("2024-03-01", rowText(main, 3, R.id.tv_calendar));
        assertEquals("2", rowText(main, 3, R.id.tv_order_count));

        main.findViewById(R.id.btn_order_purchase).performClick();
        // One date row plus the single type 2 order, 4 × 5 = 20.
        waitForRows(main, 2);
        assertEquals("李四", rowText(main, 2, R.id.tv_customer_name));
        assertEquals("20元", rowText(main, 2, R.id.tv_sum));

        main.findViewById(R.id.btn_order_substitude).performClick();
        waitForRows(main, 2);
        assertEquals("2024-03-03", rowText(main, 1, R.id.tv_calendar));

        main.findViewById(R.id.btn_order_all).performClick();
        // Three days and five orders make 8 rows; on 03-02 the 10:00 sale (4) precedes the 9:00
        // purchase (5), so later times come first within a day.
        waitForRows(main, 8);
        assertEquals("代发", rowText(main, 2, R.id.tv_order_type));
        assertEquals("采购", rowText(main, 5, R.id.tv_order_type));
    }

    @Test
    public void pullingLoadsTheNextPage() throws Exception {
        Customer buyer = customer("张三", "13800000000");
        Product apple = product("苹果", 100, 5f);
        for (int i = 0; i < 30; i++) {
            // 30 sales a minute apart on one day; the first load gives 26 rows, one date row plus
            // 25 orders, leaving 5 for the next page.
            order(1, day(1, 0) + i * 60000L, buyer, apple, 1);
        }
        MainActivity main = main(1);
        waitForRows(main, 26);

        // Scroll to the end, then pull the list up past its footer and let go.
        PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.lv_orders);
        // Steps of 300 until the last row shows, capped at 100 so a list that never reaches its
        // end cannot loop forever.
        for (int i = 0; i < 100 && list(main).getLastVisiblePosition() < list(main).getCount() - 1; i++) {
            list(main).scrollListBy(300);
            idle();
        }
        // Down at 250, up through 230 and 220, lifting at −250: an upward pull past the footer,
        // which loads the other 5 orders for 31 rows.
        drag(pull, 250, 230, 220, -250);
        waitForRows(main, 31);
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void detailDialogOpensTheExpressTracking() throws Exception {
        Customer buyer = customer("张三", "13800000000");
        OrderDao orders = new OrderDao(RuntimeEnvironment.getApplication());
        // The saved order is reloaded by uid, given mail fields and saved again, so the list reads
        // tracking data from storage.
        Order order = orders.findByUid(order(1, day(1, 10), buyer, product("苹果", 8, 5f), 2).uid);
        order.mailComNo = "tiantian";
        order.mailCompany = "天天快递";
        order.mailNumber = "7001";
        orders.save(order);
        MainActivity main = main(1);
        waitForRows(main, 2);

        clickRow(list(main), 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("张三 13800000000", text(dialog.findViewById(R.id.tv_customer)));
        // 2 pieces × 5 = 10.
        assertEquals("合计：￥10", text(dialog.findViewById(R.id.tv_sum)));
        assertEquals("未付款", text(dialog.findViewById(R.id.tv_pay_status)));
        assertEquals("天天快递：7001", text(dialog.findViewById(R.id.tv_mail_number)));

        dialog.findViewById(R.id.rlayout_mail_no).performClick();
        Activity express = open(main, ExpressDetailActivity.class);
        WebView web = (WebView) express.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("type=tiantian&postid=7001"));
        // Finishing the page load hides the tips text and shows the web view.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, express.findViewById(R.id.tv_tips).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.example/com.ld.order.callback");
        assertTrue(express.isFinishing());
    }

    @Test
    public void editingFromTheListRecountsStock() throws Exception {
        Product apple = product("苹果", 8, 5f);
        Product pear = product("梨", 9, 3f);
        Order order = order(1, day(1, 10), customer("张三", "13800000000"), apple, 2);
        // The order now holds 2 apples and 1 pear with no stock change, so the edit screen starts
        // at 2 × 5 + 1 × 3 = 13.
        link(order, pear, 1);
        MainActivity main = main(1);
        waitForRows(main, 2);

        ListView list = list(main);
        list.getAdapter().getView(2, null, list).findViewById(R.id.layout_edit).performClick();
        Activity edit = open(main, EditOrderActivity.class);
        assertEquals("苹果", text(productRow(edit, 0).findViewById(R.id.et_product_name)));
        assertEquals("张三", text(edit, R.id.et_customer_name));
        assertEquals("合计：￥13", text(edit, R.id.tv_sum));
        // Drop the apples, sell four pears instead of one.
        productRow(edit, 0).findViewById(R.id.btn_delete).performClick();
        // With the apple row deleted, the pear row is row 0: 4 × 3 = 12.
        fillRow(edit, 0, null, "4", "3");
        assertEquals("合计：￥12", text(edit, R.id.tv_sum));
        save(edit);
        assertEquals("保存成功", toast());

        assertEquals(1, new OrderDao(edit).findAll().size());
        ProductDao products = new ProductDao(edit);
        // Stock is recounted against the old links: apples 8 + 2 = 10, pears 9 + 1 − 4 = 6.
        assertEquals(10, products.findByName("苹果").count);
        assertEquals(6, products.findByName("梨").count);
        OrderProductDao links = new OrderProductDao(edit);
        assertNull(links.findByOrderAndProduct(order.uid, apple.uid));
        assertEquals(4, links.findByOrderAndProduct(order.uid, pear.uid).count);
        Wait.until(() -> rows(main).getWrappedAdapter().getCount() == 2
                && "12元".equals(rowText(main, 2, R.id.tv_sum)));
    }

    @Test
    public void aDroppedProductAddedAgainKeepsItsLinkAndStock() throws Exception {
        Product apple = product("苹果", 8, 5f);
        Order order = order(1, day(1, 10), customer("张三", "13800000000"), apple, 2);
        MainActivity main = main(1);
        waitForRows(main, 2);

        ListView list = list(main);
        list.getAdapter().getView(2, null, list).findViewById(R.id.layout_edit).performClick();
        Activity edit = open(main, EditOrderActivity.class);
        productRow(edit, 0).findViewById(R.id.btn_delete).performClick();
        edit.findViewById(R.id.btn_add).performClick();
        // The new row re-enters the deleted product, so one link with count 3 remains and stock is
        // 8 + 2 − 3 = 7.
        fillRow(edit, 0, "苹果", "3", "5");
        save(edit);

        assertEquals(3, new OrderProductDao(edit).findByOrderAndProduct(order.uid, apple.uid).count);
        assertEquals(7, new ProductDao(edit).findByName("苹果").count);
    }

    @Test
    public void anOrderEditedOutOfItsListLeavesTheEmptyView() throws Exception {
        order(3, day(1, 10), customer("张三", "13800000000"), product("苹果", 8, 5f), 1);
        MainActivity main = main(1);
        main.findViewById(R.id.btn_order_substitude).performClick();
        waitForRows(main, 2);

        ListView list = list(main);
        list.getAdapter().getView(2, null, list).findViewById(R.id.layout_edit).performClick();
        Activity edit = open(main, EditOrderActivity.class);
        edit.findViewById(R.id.rlayout_order_type).performClick();
        // Position 0 moves the order to another type, so after saving it leaves this list.
        pickInPopup(0);
        save(edit);
        assertEquals("保存成功", toast());
        Wait.until(() -> main.findViewById(R.id.layout_empty_view).getVisibility() == View.VISIBLE);
        // Only the pull list's header and footer remain.
        assertEquals(2, list.getCount());
    }

    @Test
    public void selectedOrdersAreDeleted() throws Exception {
        Customer buyer = customer("张三", "13800000000");
        Product apple = product("苹果", 8, 5f);
        Order kept = order(1, day(2, 10), buyer, apple, 1);
        order(1, day(1, 10), buyer, apple, 1);
        order(1, day(1, 11), buyer, apple, 1);
        MainActivity main = main(1);
        waitForRows(main, 5);

        // Positions 4 and 5 are both March 1 orders, after date 03-02 (1), the kept order (2) and
        // date 03-01 (3); once they go, their date row goes too.
        list(main).setItemChecked(4, true);
        list(main).setItemChecked(5, true);
        main.findViewById(R.id.menu_delete).performClick();
        idle();
        assertEquals(2, rows(main).getWrappedAdapter().getCount());
        assertEquals("2024-03-02", rowText(main, 1, R.id.tv_calendar));
        for (Order order : new OrderDao(main).findAll()) {
            // The kept order has del 0; any other order findAll returns must have del 2.
            assertEquals(order.uid.equals(kept.uid) ? 0 : 2, order.del);
        }
    }
}
