/*
 * Robolectric tests for the products tab of the main screen. Each test stores products through
 * ProductDao, starts the activity, and reads the rows the tab built from the database. Some tests
 * also click the add, edit and delete controls, then check the rows, the total line, the toasts
 * and the stored records. The main looper is drained with idle() after start-up and after each
 * dialog button, so queued work runs before anything is read. Products are saved before startTab,
 * so the tab lists them on its first load.
 */
package com.ld.order.product;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.db.OrderProduct;
import com.ld.order.db.OrderProductDao;
import com.ld.order.db.Product;
import com.ld.order.db.ProductDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductFragmentTest {

    /**
     * View of the tab's fragment, set by startTab. Every helper that finds rows or fields reads
     * from it, so startTab must run first.
     */
    private View root;

    /** Starts the app and shows the products tab (tab 4). */
    private void startTab() {
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // work it posted to the main looper.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Pager index 3 is the fourth tab. The idle afterwards lets the pager attach that page
        // before its view is taken.
        pager.setCurrentItem(3);
        idle();
        root = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(3).getView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes one product row directly, storing del as given, so a test can seed products that are
     * already marked deleted. The id the DAO returns is kept so later checks can read the row
     * back.
     */
    private static Product save(String name, int count, float price, int del) {
        Product product = new Product();
        product.name = name;
        product.count = count;
        product.price = price;
        product.del = del;
        product.id = dao().save(product);
        return product;
    }

    private static ProductDao dao() {
        return new ProductDao(RuntimeEnvironment.getApplication());
    }

    private LinearLayout rows() {
        return (LinearLayout) root.findViewById(R.id.layout_products);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Opens the edit dialog of the given list row and fills its name and count fields, leaving the
     * price as the dialog set it. The caller presses the button.
     */
    private AlertDialog editDialog(int row, String name, String count) {
        rows().getChildAt(row).findViewById(R.id.ib_edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_product_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_count)).setText(count);
        return dialog;
    }

    @Test
    public void listsProductsWithCountPriceSumsAndTotal() {
        save("苹果", 3, 2.5f, 0);
        save("香蕉", -1, 4f, 0);
        // del 1 hides this product, so only two rows are listed.
        save("橙子", 9, 1f, 1);
        startTab();

        assertEquals(View.GONE, root.findViewById(R.id.layout_empty_view).getVisibility());
        assertEquals(2, rows().getChildCount());
        View apple = rows().getChildAt(0);
        assertEquals("苹果", text(apple, R.id.tv_product_name));
        assertEquals("3", text(apple, R.id.tv_count));
        assertEquals("2.5", text(apple, R.id.tv_price));
        assertEquals("7.5", text(apple, R.id.tv_sum));
        // A row sum is count times price even when negative, so -1 × 4 gives -4.0. The total 3 ×
        // 2.5 = 7.5 leaves that row out.
        assertEquals("-4.0", text(rows().getChildAt(1), R.id.tv_sum));
        // A negative count counts as 0 in the total.
        assertEquals("总计：￥7.5", text(root, R.id.tv_total_sum));
    }

    @Test
    public void addsProductFromTheInputRow() {
        startTab();
        // With no products the empty view shows, and tapping the add link reveals the scroll view
        // with the input row.
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_empty_view).getVisibility());
        root.findViewById(R.id.tv_add_product).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.scrollview).getVisibility());

        // Adding with an empty name shows the name prompt and stores nothing.
        root.findViewById(R.id.ib_add).performClick();
        assertEquals("请输入产品名称", ShadowToast.getTextOfLatestToast());
        assertTrue(dao().findAll().isEmpty());

        EditText name = (EditText) root.findViewById(R.id.et_product_name);
        name.setText("梨");
        ((EditText) root.findViewById(R.id.et_count)).setText("4");
        // A lone "." on the way to a price counts as 0.
        ((EditText) root.findViewById(R.id.et_price)).setText(".");
        ((EditText) root.findViewById(R.id.et_price)).setText("1.5");
        // The sum field follows count and price as they are typed: 4 × 1.5 = 6.0.
        assertEquals("6.0", text(root, R.id.et_sum));
        root.findViewById(R.id.ib_add).performClick();

        assertEquals(1, rows().getChildCount());
        assertEquals("梨", text(rows().getChildAt(0), R.id.tv_product_name));
        assertEquals("总计：￥6.0", text(root, R.id.tv_total_sum));
        // After a successful add, the input row is cleared (name and sum alike), and the stored
        // product starts with del 0.
        assertEquals("", name.getText().toString());
        assertEquals("", text(root, R.id.et_sum));
        Product stored = dao().findByName("梨");
        assertEquals(4, stored.count);
        assertEquals(1.5f, stored.price, 0);
        assertEquals(0, stored.del);
    }

    @Test
    public void addingAListedNameIsRefusedAndADeletedOneIsAddedAgain() {
        save("保温杯", 12, 45.5f, 0);
        save("水杯", 1, 1f, 1);
        startTab();
        // The first name is still listed and is refused. The second is only marked deleted, so it
        // is added again; its del goes back to 0 and the list shows two rows.
        for (String name : new String[] {"保温杯", "水杯"}) {
            ((EditText) root.findViewById(R.id.et_product_name)).setText(name);
            ((EditText) root.findViewById(R.id.et_count)).setText("2");
            root.findViewById(R.id.ib_add).performClick();
        }
        // This holds only if the refusal from the first pass is still the latest toast.
        assertEquals("产品名称重复，请重新输入", ShadowToast.getTextOfLatestToast());
        // The refused name keeps its stored count of 12, not the typed 2.
        assertEquals(12, dao().findByName("保温杯").count);
        assertEquals(0, dao().findByName("水杯").del);
        assertEquals(2, rows().getChildCount());
    }

    @Test
    public void editsProductInItsDialogRefusingAnExistingName() {
        Product apple = save("苹果", 3, 2.5f, 0);
        save("香蕉", 2, 4f, 0);
        startTab();

        // Renaming the first row to the second row's name is refused. idle lets the click's work
        // run before the record is checked unchanged.
        AlertDialog dialog = editDialog(0, "香蕉", "5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("产品名称重复，请重新输入", ShadowToast.getTextOfLatestToast());
        assertEquals("苹果", dao().findById(apple.id).name);
        assertEquals(3, dao().findById(apple.id).count);

        // A lone "-" or "." on the way to a count or a price counts as 0.
        dialog = editDialog(0, "青苹果", "-");
        ((EditText) dialog.findViewById(R.id.et_price)).setText(".");
        ((EditText) dialog.findViewById(R.id.et_price)).setText("2.5");
        ((EditText) dialog.findViewById(R.id.et_count)).setText("5");
        // The sum uses the last values typed: 5 × 2.5 = 12.5.
        assertEquals("12.5", ((EditText) dialog.findViewById(R.id.et_sum)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("青苹果", dao().findById(apple.id).name);
        assertEquals(5, dao().findById(apple.id).count);
        assertEquals("青苹果", text(rows().getChildAt(0), R.id.tv_product_name));
        // The new total is 12.5 for the renamed row plus 2 × 4 = 8 for the second row, giving
        // 20.5.
        assertEquals("总计：￥20.5", text(root, R.id.tv_total_sum));
    }

    @Test
    public void deletesProductMarkedByItsOrders() {
        Product ordered = save("苹果", 3, 2.5f, 0);
        Product plain = save("香蕉", 2, 4f, 0);
        save("梨", 1, 1f, 0);
        OrderProduct line = new OrderProduct();
        line.productId = ordered.uid;
        line.orderId = "order-1";
        new OrderProductDao(RuntimeEnvironment.getApplication()).save(line);
        startTab();

        // Each pass long-presses the first row and confirms. The first pass deletes the product
        // that has an order line, and the second deletes the one without.
        for (int i = 0; i < 2; i++) {
            rows().getChildAt(0).performLongClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("是否删除该产品？", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }

        // The product with an order line is stored with del 1 and the plain one with del 2. Only
        // the third stays listed, so the total is 1 × 1 = 1.0.
        assertEquals(1, dao().findById(ordered.id).del);
        assertEquals(2, dao().findById(plain.id).del);
        assertEquals(1, rows().getChildCount());
        assertEquals("梨", text(rows().getChildAt(0), R.id.tv_product_name));
        assertEquals("总计：￥1.0", text(root, R.id.tv_total_sum));
    }

    @Test
    public void deletingTheLastProductZeroesTheTotal() {
        save("苹果", 3, 2.5f, 0);
        startTab();
        rows().getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rows().getChildCount());
        // With no rows left, the total line shows zero rather than keeping the old 7.5.
        assertEquals("总计：￥0.0", text(root, R.id.tv_total_sum));
    }
}
