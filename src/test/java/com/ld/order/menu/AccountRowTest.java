/*
 * Robolectric checks of the side menu's account row. Products and orders seeded through SideMenu's
 * helpers feed the stock and today's sales figures in the row, and a login through the local
 * server replaces the logged-out panel with the user's name. The first test starts the local
 * server and registers a user before opening the menu, because the login needs both. All seeding
 * happens before SideMenu.start creates the activity. The second test only opens the menu and
 * expects the my-info entry to refuse while no one is logged in.
 */
package com.ld.order.menu;

import android.view.View;
import android.widget.TextView;

import com.ld.order.LocalServer;
import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.Wait;
import com.ld.order.data.UserApi;
import com.ld.order.db.Product;
import com.ld.order.db.ProductDao;
import com.ld.order.widget.LoginStatusView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.ld.order.menu.SideMenu.accountRow;
import static com.ld.order.menu.SideMenu.click;
import static com.ld.order.menu.SideMenu.earlierToday;
import static com.ld.order.menu.SideMenu.midnight;
import static com.ld.order.menu.SideMenu.order;
import static com.ld.order.menu.SideMenu.product;
import static com.ld.order.menu.SideMenu.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountRowTest {

    @Test
    public void showsLoginStateStockValueAndTodaysSales() throws Exception {
        // The registration and the later login both go to the local server, so it must be running
        // first.
        LocalServer.start();
        UserApi.getInstance().register("阿宝", "13808000001", "secret", "imei");
        // Stock is price times count: the pen gives 12.5 × 4 = 50 and the cup 3 × 10 = 30, which
        // makes the 80.0 asserted below.
        Product pen = product(12.5f, 4);
        Product cup = product(3f, 10);
        // This product is saved directly through ProductDao because the helper gives no way to set
        // del; if the mark were ignored, its 7 × 100 = 700 would push the stock to 780.
        Product gone = new Product();
        gone.price = 7f;
        gone.count = 100;
        gone.del = 2;
        new ProductDao(RuntimeEnvironment.getApplication()).save(gone);
        // Trace of today's sales: this order gives 2 × 12.5 plus 6 postage = 31, and the drop-ship
        // cup order gives 1 × 3 = 3, for a total of 34.
        order(1, earlierToday(), 6, pen, 2);
        order(3, earlierToday(), 0, cup, 1);
        order(2, earlierToday(), 0, pen, 10);
        // One hour before midnight() falls on the previous day.
        order(1, midnight() - 3600000, 0, cup, 5);

        final MainActivity activity = SideMenu.start().get();
        LoginStatusView row = accountRow(activity);
        // No one is logged in at start, even though a user exists; registering alone does not fill
        // the session.
        assertTrue(SideMenu.loggedOut(activity));
        // Stock of the products not deleted.
        assertEquals("库存：￥80.0", text(row, R.id.tv_storage_info));
        // Today's sale and drop-ship orders with postage; not the purchase, not yesterday's sale.
        assertEquals("今日销售：￥34.0", text(row, R.id.tv_sale_info));

        // Logged out, the row opens the login panel; logging in there shows the user in the row.
        assertFalse(activity.findViewById(R.id.btn_login).isShown());
        // The login button stays hidden until the account row is tapped while logged out.
        click(activity, SideMenu.ACCOUNT);
        assertTrue(activity.findViewById(R.id.btn_login).isShown());
        ((TextView) activity.findViewById(R.id.et_phone)).setText("13808000001");
        ((TextView) activity.findViewById(R.id.et_pwd)).setText("secret");
        activity.findViewById(R.id.btn_login).performClick();
        // The name only appears after the login answer comes back, so the test waits instead of
        // asserting right after the click.
        Wait.until(() -> shows(accountRow(activity), R.id.tv_user_name));
        assertEquals("阿宝", text(accountRow(activity), R.id.tv_user_name));
        assertFalse(shows(accountRow(activity), R.id.layout_not_login));
    }

    @Test
    public void myInfoAsksToLogInFirst() {
        MainActivity activity = SideMenu.start().get();
        click(activity, SideMenu.MY_INFO);
        assertEquals("您尚未登录，请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Returns the text of the TextView with this id under root; a missing id throws
     * NullPointerException, and a view of another type throws ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
