package com.ld.order.orders;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.edit.EditOrderActivity;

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
 * Steps a user takes on the order screens: start the app, follow started screens, tap rows and
 * hand results back.
 */
final class Screens {

    private static Intent lastForResult;

    private Screens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity with the first-start menu closed, on the given tab. */
    static MainActivity main(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.getSlidingMenu().showContent(false);
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
        idle();
        return main;
    }

    /** Taps one of the new-order buttons of tab 1 and opens the edit screen it starts. */
    static Activity newOrder(int buttonId) {
        MainActivity main = main(0);
        main.findViewById(buttonId).performClick();
        return open(main, EditOrderActivity.class);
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

    static void type(View view, String text) {
        ((EditText) view).setText(text);
    }

    static void type(Activity activity, int id, String text) {
        type(activity.findViewById(id), text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void save(Activity edit) {
        shadowOf(edit).clickMenuItem(0);
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The inputs (name, count, price) and buttons (pick, delete) of each product row. */
    static View productRow(Activity edit, int index) {
        return ((ViewGroup) edit.findViewById(R.id.layout_product)).getChildAt(index);
    }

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
}
