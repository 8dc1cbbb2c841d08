package com.ld.order.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ld.order.R;
import com.ld.order.addr.AreaListActivity;
import com.ld.order.addr.CityListActivity;
import com.ld.order.addr.ProvinceListActivity;
import com.ld.order.db.Customer;
import com.ld.order.db.CustomerDao;
import com.ld.order.db.Order;
import com.ld.order.db.OrderDao;
import com.ld.order.db.OrderProductDao;
import com.ld.order.db.Product;
import com.ld.order.db.ProductDao;
import com.ld.order.edit.CustomerListActivity;
import com.ld.order.edit.ProductListActivity;
import com.ld.order.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import static com.ld.order.orders.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewOrderTest {

    private static Product product(String name, int count, float price) {
        Product product = new Product();
        product.name = name;
        product.count = count;
        product.price = price;
        new ProductDao(RuntimeEnvironment.getApplication()).save(product);
        return product;
    }

    private static Customer customer(String name, String phone) {
        Customer customer = new Customer();
        customer.name = name;
        customer.phone = phone;
        customer.provinceId = 110000;
        customer.cityId = 110100;
        customer.areaId = 110101;
        customer.detailAddr = "长安街1号";
        new CustomerDao(RuntimeEnvironment.getApplication()).save(customer);
        return customer;
    }

    private static ProductDao products() {
        return new ProductDao(RuntimeEnvironment.getApplication());
    }

    private static Order onlyOrder() {
        List<Order> orders = new OrderDao(RuntimeEnvironment.getApplication()).findAll();
        assertEquals(1, orders.size());
        return orders.get(0);
    }

    @Test
    public void saleWithPickedProductAndCustomerIsSavedAndTakesStock() {
        product("苹果", 10, 4f);
        Customer customer = customer("张三", "13800000001");
        Activity edit = newOrder(R.id.ib_order_sale);
        assertEquals("销售单", text(edit, R.id.tv_order_type));

        productRow(edit, 0).findViewById(R.id.ib_add).performClick();
        Activity picker = openForResult(edit, ProductListActivity.class);
        clickRow((ListView) picker.findViewById(R.id.lv_product), 0);
        returnTo(edit, picker);
        fillRow(edit, 0, null, "3", "5");
        assertEquals("合计：￥15", text(edit, R.id.tv_sum));

        edit.findViewById(R.id.ib_add_customer).performClick();
        picker = openForResult(edit, CustomerListActivity.class);
        clickRow((ListView) picker.findViewById(R.id.lv_customer), 0);
        returnTo(edit, picker);
        assertEquals("13800000001", text(edit, R.id.et_customer_phone));
        assertEquals("北京市", text(edit, R.id.tv_province));

        save(edit);
        assertEquals("保存成功", toast());
        assertTrue(edit.isFinishing());
        Order order = onlyOrder();
        assertEquals(1, order.type);
        assertEquals(customer.uid, order.customerId);
        assertEquals(0f, order.debts, 0f);
        Product stock = products().findByName("苹果");
        assertEquals(7, stock.count);
        assertEquals(5f, stock.price, 0f);
        assertEquals(3, new OrderProductDao(edit).findByOrderAndProduct(order.uid, stock.uid).count);
    }
}
