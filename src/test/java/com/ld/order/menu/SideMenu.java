/*
 * Starts MainActivity under Robolectric and drives its side menu list by row position, reading the
 * account row to tell the login state. It also gives order times within today and saves products,
 * orders and their links through the DAOs against the test application.
 */
package com.ld.order.menu;

import android.view.View;
import android.widget.ListView;

import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.db.Order;
import com.ld.order.db.OrderDao;
import com.ld.order.db.OrderProduct;
import com.ld.order.db.OrderProductDao;
import com.ld.order.db.Product;
import com.ld.order.db.ProductDao;
import com.ld.order.widget.LoginStatusView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app and works its side menu as a user would; fills the local tables.
 */
final class SideMenu {

    /**
     * Row positions in the menu list, passed as row to click and accountRow; each holds only while
     * the adapter keeps this order.
     */
    static final int ACCOUNT = 0;
    static final int MY_INFO = 1;
    static final int ANALYTICS = 2;
    static final int SETTINGS = 3;
    static final int SHARE = 4;
    static final int FEEDBACK = 5;

    private SideMenu() {
    }

    static ActivityController<MainActivity> start() {
        // setup takes the activity through its lifecycle up to visible; idling the main looper
        // then runs work it posted while starting, so callers see a settled screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    static void click(MainActivity activity, int row) {
        ListView menu = (ListView) activity.findViewById(android.R.id.list);
        // Binds a fresh view for the row and passes the row as the item id too; the idle lets any
        // screen the click starts come up.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        shadowOf(getMainLooper()).idle();
    }

    /** The account row as the menu binds it now. */
    static LoginStatusView accountRow(MainActivity activity) {
        ListView menu = (ListView) activity.findViewById(android.R.id.list);
        // A new view is bound on each call, so it reflects the adapter's data at call time rather
        // than a row already on screen.
        return (LoginStatusView) menu.getAdapter().getView(ACCOUNT, null, menu);
    }

    static boolean shows(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static boolean loggedOut(MainActivity activity) {
        LoginStatusView row = accountRow(activity);
        // True only when the not-logged-in layout shows and both the in-progress layout and the
        // user name are hidden.
        return shows(row, R.id.layout_not_login) && !shows(row, R.id.layout_logining) && !shows(row, R.id.tv_user_name);
    }

    static long midnight() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** A time of today that has passed. */
    static long earlierToday() {
        // Midpoint of midnight and now: run at 10:00 it gives 05:00, and it equals midnight only
        // when run exactly then.
        return (midnight() + System.currentTimeMillis()) / 2;
    }

    static Product product(float price, int count) {
        Product product = new Product();
        product.name = "p" + product.uid;
        product.price = price;
        product.count = count;
        new ProductDao(RuntimeEnvironment.getApplication()).save(product);
        return product;
    }

    /** An order of the given type with count pieces of one product. */
    static void order(int type, long time, int postage, Product product, int count) {
        Order order = new Order();
        order.type = type;
        order.orderTime = time;
        order.postage = postage;
        new OrderDao(RuntimeEnvironment.getApplication()).save(order);
        OrderProduct item = new OrderProduct();
        // order.uid is read only after the order is saved, so the link takes whatever uid that
        // save left on the order.
        item.orderId = order.uid;
        item.productId = product.uid;
        item.count = count;
        new OrderProductDao(RuntimeEnvironment.getApplication()).save(item);
    }
}
