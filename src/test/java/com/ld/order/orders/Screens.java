package com.ld.order.orders;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.db.Customer;
import com.ld.order.db.CustomerDao;
import com.ld.order.db.Product;
import com.ld.order.db.ProductDao;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps a user takes on the order screens: start the app on a tab, follow the screens it starts,
 * tap rows, type, and hand results back; plus the stored products and customers they pick from.
 */
final class Screens {

    private static Intent lastForResult;

    private Screens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity with the first-start menu closed, its given tab tapped. */
    static MainActivity main(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.getSlidingMenu().showContent(false);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        for (TextView view : find(main.getWindow().getDecorView(), TextView.class)) {
            if (tab > 0 && pager.getAdapter().getPageTitle(tab).equals(view.getText())) {
                view.performClick();
            }
        }
        idle();
        assertEquals(tab, pager.getCurrentItem());
        return main;
    }

    /** Opens the screen that caller started with startActivity. */
    static <T extends Activity> T open(Activity caller, Class<T> cls) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that caller started for a result. */
    static <T extends Activity> T openForResult(Activity caller, Class<T> cls) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        lastForResult = started.intent;
        T activity = Robolectric.buildActivity(cls, started.intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the result of a finished screen back to the caller that started it. */
    static void returnTo(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(lastForResult, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** Taps button (if any), then the given row of the list screen it started, and returns. */
    static void pick(Activity caller, View button, Class<? extends Activity> cls, int row) {
        if (button != null) {
            button.performClick();
        }
        Activity list = openForResult(caller, cls);
        clickRow(listOf(list), row);
        returnTo(caller, list);
    }

    static ListView listOf(Activity activity) {
        return find(activity.getWindow().getDecorView(), ListView.class).get(0);
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Taps the given row of the popup list shown last. */
    static void pickInPopup(int position) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        clickRow((ListView) popup.getContentView(), position);
    }

    /** Touches the view: down at the first y, moves through the others, lifts at the last. */
    static void drag(View view, float... ys) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500,
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ys.length * 500, MotionEvent.ACTION_UP, 10,
                ys[ys.length - 1], 0));
        idle();
    }

    static void type(View view, String text) {
        ((EditText) view).setText(text);
    }

    static void type(Activity activity, int id, String text) {
        type(activity.findViewById(id), text);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static void save(Activity edit) {
        shadowOf(edit).clickMenuItem(0);
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static View productRow(Activity edit, int index) {
        return ((ViewGroup) edit.findViewById(R.id.layout_product)).getChildAt(index);
    }

    /** Types into a product row; a null name is left as it is. */
    static void fillRow(Activity edit, int index, String name, String count, String price) {
        View row = productRow(edit, index);
        if (name != null) {
            type(row.findViewById(R.id.et_product_name), name);
        }
        type(row.findViewById(R.id.et_product_count), count);
        type(row.findViewById(R.id.et_product_price), price);
    }

    static <T extends View> List<T> find(View root, Class<T> cls) {
        List<T> found = new ArrayList<T>();
        if (cls.isInstance(root)) {
            found.add(cls.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), cls));
            }
        }
        return found;
    }

    static Product product(String name, int count, float price) {
        Product product = new Product();
        product.name = name;
        product.count = count;
        product.price = price;
        new ProductDao(RuntimeEnvironment.getApplication()).save(product);
        return product;
    }

    static Customer customer(String name, String phone) {
        Customer customer = new Customer();
        customer.name = name;
        customer.phone = phone;
        customer.provinceId = 110000;
        customer.cityId = 110100;
        customer.areaId = 110101;
        new CustomerDao(RuntimeEnvironment.getApplication()).save(customer);
        return customer;
    }
}
