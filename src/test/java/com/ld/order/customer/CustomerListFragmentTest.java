/*
 * Tests the customers tab against the app's local database. Each test starts MainActivity,
 * switches the pager to the third page and takes the fragment from the adapter. Data seeded
 * through CustomerDao and PayInfoDao beforehand is loaded when the tab opens. Activities that the
 * UI starts for a result are built by hand with follow, and their results are returned with
 * giveBack. This is how a chain such as editor, then province, city and area list, is driven step
 * by step. Checks cover adding, editing, deleting, the row buttons that start other apps, and the
 * required-field toasts.
 */
package com.ld.order.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomerListFragmentTest {

    /**
     * Set by startTab; follow and giveBack use it as the activity that started the customer
     * editor.
     */
    private MainActivity main;

    /** Starts the app and returns the customers tab (tab 3). */
    private CustomerListFragment startTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Index 2 is the third tab; selecting it and idling lets the pager create the fragment and
        // its view.
        pager.setCurrentItem(2);
        idle();
        // The test relies on getItem(2) returning the fragment the pager shows, since it then
        // reads that fragment's view.
        return (CustomerListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(2);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView customerList(CustomerListFragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.lv_customers);
    }

    /** Follows the activity that `from` started for a result and returns that activity. */
    private static <T extends Activity> T follow(Activity from, Class<T> cls, ShadowActivity.IntentForResult[] started) {
        // Takes the next intent that `from` started for a result and checks its target class. The
        // record is stored in started[0], because the caller needs it later for giveBack and the
        // method already returns the activity.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        started[0] = next;
        // Building from the recorded intent gives the new activity the extras the caller put on
        // it.
        T activity = Robolectric.buildActivity(cls, next.intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the finished activity's result back to `to`. */
    private static void giveBack(Activity to, ShadowActivity.IntentForResult started, Activity done) {
        // Fails when the activity has not finished itself, meaning the save or the pick did not
        // complete.
        assertTrue(done.isFinishing());
        // Replays the finished activity's result code and intent into `to`, as a real return would
        // deliver them. The idle then runs any reload that the result triggers.
        shadowOf(to).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    /** Opens an address list started by `from`, picks one row and returns it to `from`. */
    private static void pick(Activity from, Class<? extends Activity> cls, int position) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Activity list = follow(from, cls, started);
        // The list is taken as the first child of the content frame, so the address activities
        // must use their ListView as the whole content view.
        ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // The click is expected to finish the list with its result. In the add test, each pick
        // then makes the editor open the next level, which the following pick call takes up.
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
        // save returns the row id. It is kept on the object, so findById can read the row back and
        // a later save is given the same id.
        customer.id = new CustomerDao(RuntimeEnvironment.getApplication()).save(customer);
        return customer;
    }

    private static PayInfo saveAccount(Customer customer, String no) {
        PayInfo info = new PayInfo();
        info.payType = 1;
        // Accounts are linked by the customer's uid, not its row id, and listByCustomerId is
        // queried with the uid as well.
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
        // No customers are seeded here, so the empty view shows, and its add link is the way into
        // the editor.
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
        // The area text confirms that all three picks came back to the editor in turn.
        assertEquals("南山区", ((TextView) editor.findViewById(R.id.tv_area)).getText().toString());
        ((EditText) editor.findViewById(R.id.et_addr)).setText("科技园1号");
        EditableSpinner other = (EditableSpinner) editor.findViewById(R.id.cs_other);
        other.findViewById(R.id.rlayout_spinner).performClick();
        // The popup and its ListView sit in fields of EditableSpinner, so they are reached by
        // reflection through the names "popup" and "listView". Renaming either field breaks this
        // test.
        ListView popupList = ReflectionHelpers.getField(ReflectionHelpers.getField(other, "popup"), "listView");
        popupList.performItemClick(null, 0, 0); // 微信
        ((EditText) editor.findViewById(R.id.et_contact_information)).setText("zhangsan_wx");
        addAccount(editor, "张三", "zs@pay.example");
        // A single account gives exactly one child; compare the edit test, where two accounts give
        // three children.
        assertEquals(1, ((LinearLayout) editor.findViewById(R.id.layout_pay_infos)).getChildCount());

        // Menu item 0 saves the customer. The toast is checked before the result goes back to
        // main.
        shadowOf(editor).clickMenuItem(0);
        idle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Giving the result back makes the fragment reload, which the count and the hidden empty
        // view then show.
        giveBack(main, started[0], editor);

        ListView list = customerList(fragment);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, empty.getVisibility());
        // Clicking a row opens the detail dialog that the assertions below read.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("张三", ((TextView) dialog.findViewById(R.id.tv_customer_name)).getText().toString());
        assertEquals("电话：13800000001", ((TextView) dialog.findViewById(R.id.tv_phone)).getText().toString());
        // The address line joins the province, city and area names and the street with no
        // separators.
        assertEquals("地址：广东省深圳市南山区科技园1号", ((TextView) dialog.findViewById(R.id.tv_addr)).getText().toString());
        assertEquals("微信：zhangsan_wx", ((TextView) dialog.findViewById(R.id.tv_extra)).getText().toString());
        assertEquals("zs@pay.example", ((TextView) dialog.findViewById(R.id.tv_pay_account_no)).getText().toString());
    }

    @Test
    public void editsCustomerAndItsAccounts() {
        Customer customer = saveCustomer("李四", "13800000002");
        customer.provinceId = 110000;
        customer.cityId = 110100;
        customer.areaId = 110105;
        // The second save stores the area ids before the tab loads, so the dialog below has an
        // address to show for them.
        new CustomerDao(RuntimeEnvironment.getApplication()).save(customer);
        PayInfo alipay = saveAccount(customer, "ls@pay.example");
        PayInfo bank = saveAccount(customer, "6222000011112222");
        bank.payType = 2;
        bank.bankName = "工商银行";
        // bankAddr holds two space-separated ids, which the dialog turns into the place shown
        // under the bank.
        bank.bankAddr = "440000 440300";
        new PayInfoDao(RuntimeEnvironment.getApplication()).save(bank);
        CustomerListFragment fragment = startTab();
        ListView list = customerList(fragment);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("地址：北京市北京市朝阳区", ((TextView) dialog.findViewById(R.id.tv_addr)).getText().toString());
        assertEquals("工商银行：6222000011112222", ((TextView) dialog.findViewById(R.id.tv_bank_name)).getText().toString());
        assertEquals("开户地：广东省深圳市", ((TextView) dialog.findViewById(R.id.tv_bank_addr)).getText().toString());
        dialog.dismiss();

        list.getAdapter().getView(0, null, list).findViewById(R.id.ib_edit).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        EditCustomerActivity editor = follow(main, EditCustomerActivity.class, started);
        assertEquals("李四", ((EditText) editor.findViewById(R.id.et_customer_name)).getText().toString());
        assertEquals("朝阳区", ((TextView) editor.findViewById(R.id.tv_area)).getText().toString());
        ((EditText) editor.findViewById(R.id.et_phone)).setText("13900000002");
        LinearLayout accounts = (LinearLayout) editor.findViewById(R.id.layout_pay_infos);
        // Two accounts render as row, divider, row, so index 0 is the first account and index 2 is
        // the second.
        assertEquals(3, accounts.getChildCount()); // two rows and a divider

        // Edit the Alipay account through the picker.
        accounts.getChildAt(0).performClick();
        ShadowActivity.IntentForResult[] pickerStarted = new ShadowActivity.IntentForResult[1];
        AddCustomerPayInfoActivity picker = follow(editor, AddCustomerPayInfoActivity.class, pickerStarted);
        EditText accountNo = (EditText) picker.findViewById(R.id.et_pay_account_no);
        assertEquals("ls@pay.example", accountNo.getText().toString());
        accountNo.setText("ls2@pay.example");
        picker.findViewById(R.id.btn_save).performClick();
        idle();
        giveBack(editor, pickerStarted[0], picker);

        // Delete the bank account by a long press.
        accounts.getChildAt(2).performLongClick();
        // Item 0 of the long-press dialog removes the account. The row and its divider go, leaving
        // one child.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        assertEquals(1, accounts.getChildCount());

        shadowOf(editor).clickMenuItem(0);
        idle();
        giveBack(main, started[0], editor);

        PayInfoDao payInfoDao = new PayInfoDao(RuntimeEnvironment.getApplication());
        assertEquals("13900000002", new CustomerDao(RuntimeEnvironment.getApplication()).findById(customer.id).phone);
        // The customer had no contact label, and saving it from the editor stores an empty string
        // in extra.
        assertEquals("", new CustomerDao(RuntimeEnvironment.getApplication()).findById(customer.id).extra);
        assertEquals("ls2@pay.example", payInfoDao.findById(alipay.id).accountNo);
        // The removed bank account stays in the table with del equal to 2, and listByCustomerId
        // below still counts it. The dialog shows only the remaining account.
        assertEquals(2, payInfoDao.findById(bank.id).del);
        assertEquals(2, payInfoDao.listByCustomerId(customer.uid).size());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("电话：13900000002", ((TextView) dialog.findViewById(R.id.tv_phone)).getText().toString());
        assertEquals(1, ((LinearLayout) dialog.findViewById(R.id.layout_pay_infos)).getChildCount());
    }

    @Test
    public void aTypedContactLabelSurvivesAnEdit() {
        Customer customer = saveCustomer("刘芳", "13800000003");
        customer.extra = "旺旺";
        customer.extraContactInfo = "liufang_ww";
        new CustomerDao(RuntimeEnvironment.getApplication()).save(customer);
        CustomerListFragment fragment = startTab();
        ListView list = customerList(fragment);
        // Saving at once, without touching the spinner, must keep the label already stored on the
        // customer.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ib_edit).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        EditCustomerActivity editor = follow(main, EditCustomerActivity.class, started);
        shadowOf(editor).clickMenuItem(0);
        idle();
        giveBack(main, started[0], editor);
        assertEquals("旺旺", new CustomerDao(RuntimeEnvironment.getApplication()).findById(customer.id).extra);
    }

    @Test
    public void deletesCheckedCustomersAndTheirAccounts() {
        Customer ordered = saveCustomer("王五", "13800000003");
        Customer plain = saveCustomer("赵六", "13800000004");
        Customer kept = saveCustomer("孙七", "13800000005");
        saveAccount(ordered, "ww@pay.example");
        saveAccount(plain, "zl@pay.example");
        saveAccount(kept, "sq@pay.example");
        Order order = new Order();
        order.customerId = ordered.uid;
        new OrderDao(RuntimeEnvironment.getApplication()).save(order);
        CustomerListFragment fragment = startTab();
        ListView list = customerList(fragment);
        assertEquals(3, list.getAdapter().getCount());

        // Checking rows starts the list's choice action mode. The list keeps it in its private
        // field mChoiceActionMode, read here by reflection, and its title counts the checked rows.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertEquals("选中2个客户", mode.getTitle().toString());
        // The delete is run through the action mode's menu item, as a tap on it would run it.
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        idle();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("孙七", ((com.ld.order.data.model.Customer) list.getAdapter().getItem(0)).name);
        CustomerDao customerDao = new CustomerDao(RuntimeEnvironment.getApplication());
        // The customer with an order ends with del 1 and the one without with del 2. Both lose
        // their accounts, while the unchecked customer keeps its single account.
        assertEquals(1, customerDao.findById(ordered.id).del);
        assertEquals(2, customerDao.findById(plain.id).del);
        PayInfoDao payInfoDao = new PayInfoDao(RuntimeEnvironment.getApplication());
        assertTrue(payInfoDao.listByCustomerId(ordered.uid).isEmpty());
        assertTrue(payInfoDao.listByCustomerId(plain.uid).isEmpty());
        assertEquals(1, payInfoDao.listByCustomerId(kept.uid).size());
    }

    @Test
    public void rowButtonsStartWeChatQqAndTheDialer() {
        saveCustomer("周八", "13800000006");
        ResolveInfo weChat = new ResolveInfo();
        weChat.activityInfo = new ActivityInfo();
        weChat.activityInfo.packageName = "com.tencent.mm";
        weChat.activityInfo.name = "com.tencent.mm.ui.LauncherUI";
        Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        Application app = RuntimeEnvironment.getApplication();
        // Registering a launcher activity for that package in the shadow package manager gives the
        // first row button a component to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, weChat);
        CustomerListFragment fragment = startTab();
        ListView list = customerList(fragment);
        View row = list.getAdapter().getView(0, null, list);

        row.findViewById(R.id.ib_weixin).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"), started.getComponent());

        row.findViewById(R.id.ib_qq).performClick(); // QQ is not installed
        assertNull(shadowOf(main).getNextStartedActivity());
        // With no matching launcher activity, the button shows a toast instead of starting
        // anything.
        assertEquals("打开失败", ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.ib_phone).performClick();
        started = shadowOf(main).getNextStartedActivity();
        // The phone button opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:13800000006", started.getDataString());
    }

    @Test
    public void editorRequiresNameAndPhoneAndPickerRequiresAccount() {
        CustomerListFragment fragment = startTab();
        // Menu item 1 of main starts the editor for a result, just as the empty view's link does.
        shadowOf(main).clickMenuItem(1); // 添加客户
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        EditCustomerActivity editor = follow(main, EditCustomerActivity.class, started);

        // A save with missing fields stops at the first one missing, the name before the phone,
        // and nothing reaches the database.
        shadowOf(editor).clickMenuItem(0);
        assertEquals("请输入客户姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.et_customer_name)).setText("吴九");
        shadowOf(editor).clickMenuItem(0);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        assertTrue(new CustomerDao(editor).findAll().isEmpty());

        editor.findViewById(R.id.rlayout_pay_add).performClick();
        // The picker's started record is never given back here, so a throwaway array is passed.
        AddCustomerPayInfoActivity picker = follow(editor, AddCustomerPayInfoActivity.class, new ShadowActivity.IntentForResult[1]);
        // The picker checks the account name before the account number, and neither refusal
        // finishes a screen.
        picker.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入收款人", ShadowToast.getTextOfLatestToast());
        ((EditText) picker.findViewById(R.id.et_pay_account_name)).setText("吴九");
        picker.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入支付宝账号", ShadowToast.getTextOfLatestToast());
        assertTrue(!picker.isFinishing() && !editor.isFinishing());

        // Leaving without a save does not reload the list.
        editor.onBackPressed();
        // Back finishes the editor with RESULT_CANCELED. The result is not given back to main, so
        // the empty view stays visible.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.layout_empty_view).getVisibility());
    }
}
