package com.ld.order.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.addr.AreaListActivity;
import com.ld.order.addr.CityListActivity;
import com.ld.order.addr.ProvinceListActivity;
import com.ld.order.db.Customer;
import com.ld.order.db.CustomerDao;
import com.ld.order.db.Order;
import com.ld.order.db.OrderDao;
import com.ld.order.db.PayInfo;
import com.ld.order.db.PayInfoDao;
import com.ld.order.widget.EditableSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomerListFragmentTest {

    private MainActivity main;

    /** Starts the app and returns the customers tab (tab 3). */
    private CustomerListFragment startTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        idle();
        return (CustomerListFragment) ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(2);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView customerList(CustomerListFragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.lv_customers);
    }

    /** Follows the activity that `from` started for a result and returns that activity. */
    private static <T extends Activity> T follow(Activity from, Class<T> cls, ShadowActivity.IntentForResult[] started) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        started[0] = next;
        T activity = Robolectric.buildActivity(cls, next.intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the finished activity's result back to `to`. */
    private static void giveBack(Activity to, ShadowActivity.IntentForResult started, Activity done) {
        assertTrue(done.isFinishing());
        shadowOf(to).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    /** Opens an address list started by `from`, picks one row and returns it to `from`. */
    private static void pick(Activity from, Class<? extends Activity> cls, int position) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Activity list = follow(from, cls, started);
        ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        listView.performItemClick(null, position, position);
        giveBack(from, started[0], list);
    }

    /** Adds one Alipay account through the pay info picker. */
    private static void addAccount(Activity editor, String name, String no) {
        editor.findViewById(R.id.rlayout_pay_add).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        AddCustomerPayInfoActivity picker = follow(editor, AddCustomerPayInfoActivity.class, started);
        ((EditText) picker.findViewById(R.id.et_pay_account_name)).setText(name);
        ((EditText) picker.findViewById(R.id.et_pay_account_no)).setText(no);
        picker.findViewById(R.id.btn_save).performClick();
        idle();
        giveBack(editor, started[0], picker);
    }

    private static Customer saveCustomer(String name, String phone) {
        Customer customer = new Customer();
        customer.name = name;
        customer.phone = phone;
        customer.id = new CustomerDao(RuntimeEnvironment.getApplication()).save(customer);
        return customer;
    }

    private static PayInfo saveAccount(Customer customer, String no) {
        PayInfo info = new PayInfo();
        info.payType = 1;
        info.customerId = customer.uid;
        info.accountName = customer.name;
        info.accountNo = no;
        info.bankName = "支付宝";
        info.id = new PayInfoDao(RuntimeEnvironment.getApplication()).save(info);
        return info;
    }

    @Test
    public void addsCustomerFromEmptyViewWithAddressContactAndAccount() {
        CustomerListFragment fragment = startTab();
        View empty = fragment.getView().findViewById(R.id.layout_empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());

        fragment.getView().findViewById(R.id.tv_add_customer).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        EditCustomerActivity editor = follow(main, EditCustomerActivity.class, started);
        ((EditText) editor.findViewById(R.id.et_customer_name)).setText("张三");
        ((EditText) editor.findViewById(R.id.et_phone)).setText("13800000001");
        editor.findViewById(R.id.layout_province).performClick();
        pick(editor, ProvinceListActivity.class, 4); // 广东省, then the city list opens
        pick(editor, CityListActivity.class, 1);     // 深圳市, then the area list opens
        pick(editor, AreaListActivity.class, 2);     // 南山区
        assertEquals("南山区", ((TextView) editor.findViewById(R.id.tv_area)).getText().toString());
        ((EditText) editor.findViewById(R.id.et_addr)).setText("科技园1号");
        EditableSpinner other = (EditableSpinner) editor.findViewById(R.id.cs_other);
        other.findViewById(R.id.rlayout_spinner).performClick();
        ListView popupList = ReflectionHelpers.getField(ReflectionHelpers.getField(other, "popup"), "listView");
        popupList.performItemClick(null, 0, 0); // 微信
        ((EditText) editor.findViewById(R.id.et_contact_information)).setText("zhangsan_wx");
        addAccount(editor, "张三", "zs@pay.example");
        assertEquals(1, ((LinearLayout) editor.findViewById(R.id.layout_pay_infos)).getChildCount());

        shadowOf(editor).clickMenuItem(0);
        idle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        giveBack(main, started[0], editor);

        ListView list = customerList(fragment);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, empty.getVisibility());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("张三", ((TextView) dialog.findViewById(R.id.tv_customer_name)).getText().toString());
        assertEquals("电话：13800000001", ((TextView) dialog.findViewById(R.id.tv_phone)).getText().toString());
        assertEquals("地址：广东省深圳市南山区科技园1号", ((TextView) dialog.findViewById(R.id.tv_addr)).getText().toString());
        assertEquals("微信：zhangsan_wx", ((TextView) dialog.findViewById(R.id.tv_extra)).getText().toString());
        assertEquals("zs@pay.example", ((TextView) dialog.findViewById(R.id.tv_pay_account_no)).getText().toString());
    }
}
