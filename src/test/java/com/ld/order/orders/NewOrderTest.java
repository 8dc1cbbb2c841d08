/*
 * Exercises the new-order edit screen end to end: each test seeds products or customers through
 * Screens, opens the edit screen from a button on the first tab, fills rows, picks from list
 * screens and popups, then saves through the first menu item. Results are checked on screen labels
 * such as the running sum, in the latest toast, and in rows read back through the DAOs, including
 * stock counts the save changes. onlyOrder asserts exactly one stored order, so a save that wrote
 * none or two also fails.
 */
package com.ld.order.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.addr.AreaListActivity;
import com.ld.order.addr.CityListActivity;
import com.ld.order.addr.ProvinceListActivity;
import com.ld.order.db.AreaDao;
import com.ld.order.db.Customer;
import com.ld.order.db.CustomerDao;
import com.ld.order.db.Order;
import com.ld.order.db.OrderDao;
import com.ld.order.db.OrderProductDao;
import com.ld.order.db.Product;
import com.ld.order.db.ProductDao;
import com.ld.order.edit.CustomerListActivity;
import com.ld.order.edit.EditOrderActivity;
import com.ld.order.edit.ExpressComListActivity;
import com.ld.order.edit.ProductListActivity;
import com.ld.order.view.SideBar;
import com.ld.order.widget.WheelView;
import com.zbar.lib.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.ld.order.orders.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewOrderTest {

    /** Taps one of the three buttons of tab 1 and opens the edit screen it starts. */
    private static Activity newOrder(int buttonId) {
        // main(0) leaves the pager on its first page; open fails unless the tap started
        // EditOrderActivity.
        MainActivity main = main(0);
        main.findViewById(buttonId).performClick();
        return open(main, EditOrderActivity.class);
    }

    private static void fillCustomer(Activity edit, String name) {
        type(edit, R.id.et_customer_name, name);
        type(edit, R.id.et_customer_phone, "13800000000");
    }

    private static int stock(String name) {
        // The findByName result is dereferenced directly, so a name never stored throws here;
        // tests use assertNull on findByName for that case.
        return new ProductDao(RuntimeEnvironment.getApplication()).findByName(name).count;
    }

    private static Order onlyOrder() {
        List<Order> orders = new OrderDao(RuntimeEnvironment.getApplication()).findAll();
        assertEquals(1, orders.size());
        return orders.get(0);
    }

    @Test
    public void saleWithPickedProductAndCustomerIsSavedAndTakesStock() {
        Product apple = product("苹果", 10, 4f);
        Customer customer = customer("张三", "13800000001");
        Activity edit = newOrder(R.id.ib_order_sale);
        assertEquals("销售单", text(edit, R.id.tv_order_type));

        // Picking row 0 fills the name from the only stored product; fillRow then keeps the name
        // and overwrites count and price, so the sum is 3 × 5 = 15, not 3 × the stored 4.
        pick(edit, productRow(edit, 0).findViewById(R.id.ib_add), ProductListActivity.class, 0);
        assertEquals("苹果", text(productRow(edit, 0).findViewById(R.id.et_product_name)));
        fillRow(edit, 0, null, "3", "5");
        assertEquals("合计：￥15", text(edit, R.id.tv_sum));
        // Picking the customer also fills phone and province from the record Screens.customer
        // stored.
        pick(edit, edit.findViewById(R.id.ib_add_customer), CustomerListActivity.class, 0);
        assertEquals("13800000001", text(edit, R.id.et_customer_phone));
        assertEquals("北京市", text(edit, R.id.tv_province));

        save(edit);
        assertEquals("保存成功", toast());
        assertTrue(edit.isFinishing());
        Order order = onlyOrder();
        assertEquals(1, order.type);
        assertEquals(customer.uid, order.customerId);
        // A sale takes the sold count out of stock, 10 − 3 = 7, and its link row records the 3
        // pieces.
        assertEquals(7, stock("苹果"));
        assertEquals(3, new OrderProductDao(edit).findByOrderAndProduct(order.uid, apple.uid).count);
    }

    @Test
    public void aPickedProductFillsItsPriceIntoTheSum() {
        // Here the price comes only from the picked product, 4, so 3 pieces give 12.
        product("苹果", 10, 4f);
        Activity edit = newOrder(R.id.ib_order_sale);
        pick(edit, productRow(edit, 0).findViewById(R.id.ib_add), ProductListActivity.class, 0);
        type(productRow(edit, 0).findViewById(R.id.et_product_count), "3");
        assertEquals("合计：￥12", text(edit, R.id.tv_sum));
    }

    @Test
    public void aPickedCustomersCityAndAreaRowsOpenTheirLists() {
        customer("张三", "13800000001");
        Activity edit = newOrder(R.id.ib_order_sale);
        pick(edit, edit.findViewById(R.id.ib_add_customer), CustomerListActivity.class, 0);
        // With a customer's address already set, the city row opens its list and the choice leads
        // straight on to the area list, so the area is picked with a null button.
        pick(edit, edit.findViewById(R.id.layout_city), CityListActivity.class, 0);
        pick(edit, null, AreaListActivity.class, 1);
        assertEquals("西城区", text(edit, R.id.tv_area));
    }

    @Test
    public void purchaseRowsKeepTheRunningSumAndAddStock() {
        product("苹果", 10, 4f);
        Customer supplier = customer("李四", "13900000002");
        Activity edit = newOrder(R.id.ib_order_purchase);
        assertEquals("采购单", text(edit, R.id.tv_order_type));
        // A purchase hides the customer block and is filled through the supplier fields.
        assertEquals(View.GONE, edit.findViewById(R.id.rlayout_customer).getVisibility());
        pick(edit, edit.findViewById(R.id.ib_add_supplier), CustomerListActivity.class, 0);
        assertEquals("李四", text(edit, R.id.et_supplier_name));

        // Sum steps: 2×4 + 5×2 + 1×3 = 8 + 10 + 3 = 21; row 0 raised to 3 gives 12 + 10 + 3 = 25;
        // deleting row 1 (10) leaves 15.
        fillRow(edit, 0, "苹果", "2", "4");
        edit.findViewById(R.id.btn_add).performClick();
        fillRow(edit, 1, "梨", "5", "2");
        edit.findViewById(R.id.btn_add).performClick();
        fillRow(edit, 2, "桃", "1", "3");
        assertEquals("合计：￥21", text(edit, R.id.tv_sum));
        fillRow(edit, 0, null, "3", "4");
        assertEquals("合计：￥25", text(edit, R.id.tv_sum));
        productRow(edit, 1).findViewById(R.id.btn_delete).performClick();
        assertEquals("合计：￥15", text(edit, R.id.tv_sum));

        save(edit);
        assertEquals(supplier.uid, onlyOrder().supplierId);
        // A purchase adds stock, 10 + 3 = 13; the new name in row 2 is stored with stock 1, while
        // the deleted row's name never reaches the product table.
        assertEquals(13, stock("苹果"));
        assertEquals(1, stock("桃"));
        assertNull(new ProductDao(edit).findByName("梨"));
    }

    @Test
    public void typePopupAndDateWheelMakeADropShipOrder() {
        product("苹果", 10, 4f);
        Activity edit = newOrder(R.id.ib_order_sale);
        edit.findViewById(R.id.rlayout_order_type).performClick();
        // Popup position 2 selects the type saved below as 3 and shows the consignor radio group.
        pickInPopup(2);
        assertEquals("代发单", text(edit, R.id.tv_order_type));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rg_consignor).getVisibility());
        fillRow(edit, 0, "苹果", "1", "4");
        type(edit, R.id.et_supplier_name, "王五");
        type(edit, R.id.et_supplier_phone, "13700000003");
        fillCustomer(edit, "赵六");
        save(edit);
        // The save is refused while no consignor option is checked; checking rb_self then leads to
        // consignorType 1.
        assertEquals("请选择发贷人", toast());
        ((RadioButton) edit.findViewById(R.id.rb_self)).setChecked(true);

        // Drag the year wheel up by one item, then confirm.
        edit.findViewById(R.id.layout_calendar).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        WheelView year = find(picker.getWindow().getDecorView(), WheelView.class).get(0);
        // One wheel item is taken as 18 sp times 2.2; dragging from y 200 to 200 minus that height
        // moves the year by one step, checked next as today's date a year on.
        int item = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                edit.getResources().getDisplayMetrics()) * 2.2f);
        drag(year, 200, 200 - item);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Calendar next = Calendar.getInstance();
        next.add(Calendar.YEAR, 1);
        assertEquals(String.format("%04d-%02d-%02d", next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1,
                next.get(Calendar.DATE)), text(edit, R.id.tv_calendar));

        save(edit);
        assertEquals("保存成功", toast());
        Order order = onlyOrder();
        assertEquals(3, order.type);
        assertEquals(1, order.consignorType);
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(order.orderTime);
        assertEquals(next.get(Calendar.YEAR), saved.get(Calendar.YEAR));
        // The typed supplier had no stored record; the save creates one through the customer table
        // and links it as supplierId.
        assertEquals(new CustomerDao(edit).findByName("王五").uid, order.supplierId);
        // 10 − 1 = 9: this order type takes stock as a sale does.
        assertEquals(9, stock("苹果"));
    }

    @Test
    public void addressIsPickedProvinceCityAreaAndStoredWithTheCustomer() {
        Activity edit = newOrder(R.id.ib_order_sale);
        // Each list's choice opens the next list, so city and area are picked with a null button;
        // rows 2, 2 and 0 are chosen.
        pick(edit, edit.findViewById(R.id.layout_province), ProvinceListActivity.class, 2);
        pick(edit, null, CityListActivity.class, 2);
        pick(edit, null, AreaListActivity.class, 0);
        assertEquals("江苏省", text(edit, R.id.tv_province));
        assertEquals("苏州市", text(edit, R.id.tv_city));
        String area = text(edit, R.id.tv_area);

        fillRow(edit, 0, "苹果", "1", "4");
        fillCustomer(edit, "钱七");
        save(edit);
        Customer customer = new CustomerDao(edit).findByName("钱七");
        // The chosen ids are stored on the new customer, and its area id resolves back to the name
        // shown on screen.
        assertEquals(320000, customer.provinceId);
        assertEquals(320500, customer.cityId);
        assertEquals(area, new AreaDao(edit).findByAreaId(customer.areaId).area);
    }

    @Test
    public void scannedNumberAndCompanyFromTheLetterListAreSaved() {
        Activity edit = newOrder(R.id.ib_order_sale);
        edit.findViewById(R.id.ib_camera).performClick();
        // The scanner screen is driven through its first EditText and first Button; the number
        // typed there comes back as the mail number.
        Activity scanner = openForResult(edit, CaptureActivity.class);
        type(find(scanner.getWindow().getDecorView(), EditText.class).get(0), "7001");
        find(scanner.getWindow().getDecorView(), Button.class).get(0).performClick();
        returnTo(edit, scanner);

        Activity list = openForResult(edit, ExpressComListActivity.class);
        ListView rows = listOf(list);
        View first = rows.getAdapter().getView(0, null, rows);
        // Row 0 sits under a heading of common companies, ahead of the lettered sections.
        assertEquals("常用快递", text(first.findViewById(R.id.tv_catagory)));
        assertEquals("顺丰速运", text(first.findViewById(R.id.tv_name)));
        // Touch "T" on the side bar: the list jumps to the first company under T.
        SideBar bar = (SideBar) list.findViewById(R.id.side_bar);
        // The bar's height is split evenly among LETTERS, so slot i spans i to i + 1 of those
        // shares and i + 0.5 touches the centre of the T slot.
        drag(bar, (Arrays.asList(SideBar.LETTERS).indexOf("T") + 0.5f) * bar.getHeight() / SideBar.LETTERS.length);
        int position = rows.getFirstVisiblePosition();
        View row = rows.getAdapter().getView(position, null, rows);
        assertEquals("T", text(row.findViewById(R.id.tv_catagory)));
        assertEquals("天天快递", text(row.findViewById(R.id.tv_name)));
        clickRow(rows, position);
        returnTo(edit, list);
        assertEquals("天天快递", text(edit, R.id.tv_express_com));
        assertEquals("7001", text(edit, R.id.et_mail_number));

        fillRow(edit, 0, "苹果", "1", "4");
        fillCustomer(edit, "孙八");
        save(edit);
        Order order = onlyOrder();
        // The chosen company's code is saved beside its display name and the scanned number.
        assertEquals("tiantian", order.mailComNo);
        assertEquals("天天快递", order.mailCompany);
        assertEquals("7001", order.mailNumber);
    }

    @Test
    public void postageAndDebtAreCheckedAndSaved() {
        Activity edit = newOrder(R.id.ib_order_sale);
        // A lone "." on the way to a price or a debt counts as 0.
        fillRow(edit, 0, "苹果", "2", ".");
        // Overwrites the "." price so the row is complete: 2 × 5 = 10.
        fillRow(edit, 0, "苹果", "2", "5");
        fillCustomer(edit, "周九");
        edit.findViewById(R.id.cs_free_status).findViewById(R.id.rlayout_spinner).performClick();
        // Position 1 of the postage spinner shows the postage field, and a save with it empty is
        // refused.
        pickInPopup(1);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layout_postage).getVisibility());
        save(edit);
        assertEquals("请输入邮费", toast());
        type(edit, R.id.et_postage, "8");
        // 2 × 5 + postage 8 = 18.
        assertEquals("合计：￥18", text(edit, R.id.tv_sum));

        edit.findViewById(R.id.cs_pay_status).findViewById(R.id.rlayout_spinner).performClick();
        // Position 2 of the payment spinner needs a debt: "." counts as missing, 20 is refused as
        // above the 18 total, 6.5 is accepted.
        pickInPopup(2);
        type(edit, R.id.et_pay_debt, ".");
        save(edit);
        assertEquals("请输入欠款", toast());
        type(edit, R.id.et_pay_debt, "20");
        save(edit);
        assertEquals("欠款不能大于总额，请重新输入", toast());
        type(edit, R.id.et_pay_debt, "6.5");
        save(edit);
        assertEquals("保存成功", toast());
        assertEquals(8, onlyOrder().postage);
        // A zero tolerance is enough since 6.5 is exact in binary floating point.
        assertEquals(6.5f, onlyOrder().debts, 0f);
    }

    @Test
    public void pickingNoFreePostageAgainKeepsThePostage() {
        Activity edit = newOrder(R.id.ib_order_sale);
        fillRow(edit, 0, "苹果", "2", "5");
        fillCustomer(edit, "周九");
        edit.findViewById(R.id.cs_free_status).findViewById(R.id.rlayout_spinner).performClick();
        // Choosing the same entry again must keep the typed postage and its field; the total stays
        // 10 + 8 = 18.
        pickInPopup(1);
        type(edit, R.id.et_postage, "8");
        edit.findViewById(R.id.cs_free_status).findViewById(R.id.rlayout_spinner).performClick();
        pickInPopup(1);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layout_postage).getVisibility());
        assertEquals("合计：￥18", text(edit, R.id.tv_sum));
        save(edit);
        assertEquals(8, onlyOrder().postage);
    }

    @Test
    public void incompleteInputShowsItsMessage() {
        Activity edit = newOrder(R.id.ib_order_sale);
        save(edit);
        assertEquals("请将产品信息填写完整", toast());
        edit.findViewById(R.id.btn_add).performClick();
        // While row 0 is incomplete the add button adds no row, so child 1 of the product layout
        // is null.
        assertNull(productRow(edit, 1));

        fillRow(edit, 0, "苹果", "1", "4");
        edit.findViewById(R.id.btn_add).performClick();
        fillRow(edit, 1, "苹果", "1", "4");
        save(edit);
        // Two rows with one name are refused before any customer check; renaming row 1 moves on to
        // the next message.
        assertEquals("产品名称重复，请重新输入", toast());
        fillRow(edit, 1, "梨", "1", "4");
        save(edit);
        assertEquals("请输入客户名称", toast());
        type(edit, R.id.et_customer_name, "吴十");
        save(edit);
        assertEquals("请输入联系方式", toast());
        type(edit, R.id.et_customer_phone, "13200000008");

        // Once an express company is chosen, the mail number becomes required.
        pick(edit, edit.findViewById(R.id.rlayout_express_com), ExpressComListActivity.class, 0);
        assertEquals("顺丰速运", text(edit, R.id.tv_express_com));
        save(edit);
        assertEquals("请输入快递单号", toast());

        edit.findViewById(R.id.rlayout_order_type).performClick();
        // Position 1 needs a supplier name; position 2 with rb_other checked needs a sender name
        // instead.
        pickInPopup(1);
        save(edit);
        assertEquals("请输入供应商名称", toast());
        edit.findViewById(R.id.rlayout_order_type).performClick();
        pickInPopup(2);
        ((RadioButton) edit.findViewById(R.id.rb_other)).setChecked(true);
        save(edit);
        assertEquals("请输入寄件人名称", toast());
        // None of the refused saves wrote an order.
        assertTrue(new OrderDao(edit).findAll().isEmpty());
    }
}
