/*
 * Robolectric tests of data sync between the local DAOs and a LocalServer started for each test.
 * Each test registers a user and may seed server rows through ApiClient. It then launches
 * MainActivity with start(), logs in through the login panel and triggers sync from the options
 * menu with clickSync. Completion is detected through the shared counter listener: a full sync
 * reports three results, so the tests wait for finished to reach 3. The tests then check toasts,
 * the progress dialog, the UPDATE broadcast and local rows. start() must run before login,
 * clickSync and the autoSync switch, since they use the activity it creates.
 */
package com.ld.order.sync;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ld.order.LocalServer;
import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.Wait;
import com.ld.order.customer.CustomerAdapter;
import com.ld.order.data.ApiClient;
import com.ld.order.data.UserApi;
import com.ld.order.data.UserSession;
import com.ld.order.data.model.Result;
import com.ld.order.data.model.User;
import com.ld.order.db.Customer;
import com.ld.order.db.CustomerDao;
import com.ld.order.db.Order;
import com.ld.order.db.OrderDao;
import com.ld.order.db.OrderProduct;
import com.ld.order.db.OrderProductDao;
import com.ld.order.db.PayInfo;
import com.ld.order.db.PayInfoDao;
import com.ld.order.db.Product;
import com.ld.order.db.ProductDao;
import com.ld.order.server.SyncManager;
import com.ld.order.util.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Action of the broadcast that broadcastSent looks for after a successful sync.
     */
    private static final String UPDATE = "com.ld.order.ACTION_UPDATE";

    private CustomerDao customerDao;
    private ProductDao productDao;
    private OrderDao orderDao;
    private OrderProductDao orderProductDao;
    private PayInfoDao payInfoDao;

    /** Counts the sync tasks started and finished. */
    private final int[] started = new int[1];
    private final int[] finished = new int[1];
    /**
     * Counts every task whether silent or not, so the same waits work for menu syncs and for syncs
     * started by login or network changes.
     */
    private final SyncManager.SyncListener counter = new SyncManager.SyncListener() {
        @Override
        public void onStart(boolean silent) {
            started[0]++;
        }

        @Override
        public void onResult(Result result, boolean silent) {
            finished[0]++;
        }
    };

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        customerDao = new CustomerDao(RuntimeEnvironment.getApplication());
        productDao = new ProductDao(RuntimeEnvironment.getApplication());
        orderDao = new OrderDao(RuntimeEnvironment.getApplication());
        orderProductDao = new OrderProductDao(RuntimeEnvironment.getApplication());
        payInfoDao = new PayInfoDao(RuntimeEnvironment.getApplication());
        // Registers the counter with the SyncManager singleton so that every sync task in the test
        // updates started and finished.
        SyncManager.getInstance().addListener(counter);
    }

    @Test
    public void syncMenuItemSyncsShowsProgressAndReloadsTheLists() throws Exception {
        User user = register("13606000001");
        // A customer that another install of the same user has synced.
        new ApiClient().syncCustomer(user.id, "[{\"uid\":\"c-other\",\"name\":\"%E5%BC%A0%E4%B8%89\"}]");
        start();
        // Turned off after start so that the login below does not begin a silent sync that would
        // change the counts.
        UserPreferences.getInstance().setAutoSync(false);

        // Tab 2 while logged out: the sync is refused before any task starts.
        clickSync(2);
        assertEquals("您尚未登录，请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(0, started[0]);

        login("13606000001");
        ListView list = (ListView) activity.findViewById(R.id.lv_customers);
        // Empty before the sync, because c-other exists only on the server.
        assertEquals(0, list.getAdapter().getCount());
        clickSync(2);
        // The dialog shows as soon as the item is tapped, before any task has finished, which
        // marks this as a non-silent sync.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Wait.until(() -> finished[0] == 3);

        assertEquals("同步完成", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(broadcastSent());
        // The customers tab reloaded on the broadcast.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("张三", ((CustomerAdapter) list.getAdapter()).getCustomer(0).name);
    }

    @Test
    public void rowsReachASecondInstallAndDeletedRowsAreRemoved() throws Exception {
        register("13606000002");
        start();
        UserPreferences.getInstance().setAutoSync(false);
        login("13606000002");

        Customer customer = new Customer();
        // The space and ampersand check that the name comes back unchanged at the end of the test.
        customer.name = "李 四&Co";
        customer.phone = "13800000000";
        customerDao.save(customer);
        PayInfo payInfo = new PayInfo();
        // customer.uid is set by save, so the pay record and order can point at the customer only
        // after it is saved.
        payInfo.customerId = customer.uid;
        payInfo.accountNo = "6222000011112222";
        payInfo.bankName = "工商银行";
        payInfoDao.save(payInfo);
        Product product = new Product();
        product.name = "苹果";
        product.count = 10;
        product.price = 2.5f;
        productDao.save(product);
        Order order = new Order();
        order.customerId = customer.uid;
        order.remarks = "尽快发货";
        order.postage = 8;
        orderDao.save(order);
        // The order line is keyed by the order uid and product uid, and is found again later by
        // the same pair.
        OrderProduct line = orderProductDao.getOrCreate(order.uid, product.uid);
        line.count = 3;
        orderProductDao.save(line);
        // Rows deleted as the tabs delete them: marked del 2.
        Customer deletedCustomer = new Customer();
        deletedCustomer.del = 2;
        customerDao.save(deletedCustomer);
        Product deletedProduct = new Product();
        deletedProduct.del = 2;
        productDao.save(deletedProduct);
        Order deletedOrder = new Order();
        deletedOrder.del = 2;
        orderDao.save(deletedOrder);

        // The first sync uploads the live rows and removes the rows marked deleted from the local
        // tables.
        syncAndWait();
        assertNull(customerDao.findByUid(deletedCustomer.uid));
        assertNull(productDao.findByUid(deletedProduct.uid));
        assertNull(orderDao.findByUid(deletedOrder.uid));

        // A second, empty install of the same user.
        for (com.ld.order.db.BaseDao<?> dao : Arrays.asList(customerDao, payInfoDao, productDao, orderDao, orderProductDao)) {
            dao.delete(null, null);
        }
        syncAndWait();

        Customer c = customerDao.findByUid(customer.uid);
        assertEquals("李 四&Co", c.name);
        assertEquals("13800000000", c.phone);
        List<PayInfo> infos = payInfoDao.listByCustomerId(customer.uid);
        assertEquals(1, infos.size());
        assertEquals("工商银行", infos.get(0).bankName);
        Product p = productDao.findByUid(product.uid);
        assertEquals("苹果", p.name);
        assertEquals(10, p.count);
        Order o = orderDao.findByUid(order.uid);
        assertEquals(customer.uid, o.customerId);
        assertEquals("尽快发货", o.remarks);
        assertEquals(8, o.postage);
        assertEquals(3, orderProductDao.findByOrderAndProduct(order.uid, product.uid).count);
        // The deleted rows must not come back from the server to the empty install.
        assertNull(customerDao.findByUid(deletedCustomer.uid));
        assertNull(productDao.findByUid(deletedProduct.uid));
        assertNull(orderDao.findByUid(deletedOrder.uid));
    }

    @Test
    public void rowsTakenFromTheServerAreNotUploadedAgain() throws Exception {
        User user = register("13606000006");
        start();
        UserPreferences.getInstance().setAutoSync(false);
        login("13606000006");
        Customer customer = new Customer();
        customer.name = "李四";
        customerDao.save(customer);
        Product product = new Product();
        product.name = "苹果";
        productDao.save(product);
        syncAndWait();
        // After a successful upload, no customer or product is left pending upload.
        assertTrue(customerDao.findNotUploaded().isEmpty());
        assertTrue(productDao.listNotUploaded().isEmpty());

        // Another install of the user renames the customer; this one syncs with no edit of its own.
        new ApiClient().syncCustomer(user.id, "[{\"uid\":\"" + customer.uid + "\",\"name\":\"%E7%8E%8B%E4%BA%94\"}]");
        syncAndWait();
        assertEquals("王五", customerDao.findByUid(customer.uid).name);
        // An edit made here afterwards is uploaded.
        customerDao.save(customerDao.findByUid(customer.uid));
        // Saving again marks only this customer as pending, so exactly one row awaits upload.
        assertEquals(1, customerDao.findNotUploaded().size());
    }

    @Test
    public void loginWithAutoSyncOnSyncsSilently() throws Exception {
        User user = register("13606000003");
        // The product is on the server before the app starts, and autoSync is not turned off in
        // this test, so the login itself must fetch it.
        new ApiClient().syncProduct(user.id, "[{\"uid\":\"p-login\",\"name\":\"%E6%A2%A8\",\"count\":4}]");
        start();

        login("13606000003");
        Wait.until(() -> finished[0] == 3);
        assertEquals("梨", productDao.findByUid("p-login").name);
        // Silent: the login toast stays the latest, and no progress dialog.
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // No dialog was created at all, not merely closed.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void networkChangeSyncsWhileLoggedIn() throws Exception {
        User user = register("13606000004");
        start();
        // Off during login so that the product seeded next is fetched only by the network-change
        // sync.
        UserPreferences.getInstance().setAutoSync(false);
        login("13606000004");
        new ApiClient().syncProduct(user.id, "[{\"uid\":\"p-net\",\"name\":\"%E6%A1%83\",\"count\":2}]");
        UserPreferences.getInstance().setAutoSync(true);

        // The connectivity broadcast is the only trigger for this sync, now that autoSync is on.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.until(() -> productDao.findByUid("p-net") != null);
        assertEquals("桃", productDao.findByUid("p-net").name);
        // Waits for every started task to report, so that no sync is still running when the test
        // ends.
        Wait.until(() -> finished[0] == started[0]);
    }

    @Test
    public void autoSyncOffStartsNoSyncOnLoginOrNetworkChange() throws Exception {
        register("13606000005");
        start();
        UserPreferences.getInstance().setAutoSync(false);

        login("13606000005");
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs all queued main-thread work, so that any sync the login or broadcast would start
        // has had its chance to begin.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, started[0]);
    }

    @Test
    public void syncRejectedByTheServerShowsTheRetryToast() throws Exception {
        start();
        // The user is put into the session directly, skipping login, with an id the server does
        // not know, so the server rejects the sync.
        User unknown = new User();
        unknown.id = "no-such-user";
        UserSession.getInstance().setUser(unknown);

        clickSync(3);
        // A rejected sync still reports three results, which ends the progress dialog.
        Wait.until(() -> finished[0] == 3);
        assertEquals("同步失败，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed sync must not tell the tabs to reload.
        assertFalse(broadcastSent());
    }

    @Test
    public void aSyncEndingWhileTheScreenIsPausedStillClosesItsProgress() throws Exception {
        start();
        // Sets the session directly, so no login sync runs before the menu tap.
        UserSession.getInstance().setUser(register("13606000009"));

        clickSync(1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The screen is paused while the dialog shows, and the tasks finish while it stays paused.
        controller.pause();
        Wait.until(() -> finished[0] == 3);
        controller.resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private User register(String phone) {
        // Uses the same password that login types, and returns only the user from the register
        // result.
        return UserApi.getInstance().register("卖家", phone, "pw1234", "imei").user;
    }

    private void start() {
        // setup drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs work the activity posted during setup before the test touches its views.
        shadowOf(Looper.getMainLooper()).idle();
        // Closes the sliding menu without animation, so it takes effect at once and the content
        // views are in front.
        activity.getSlidingMenu().showContent(false);
    }

    /** Logs in from the login panel. */
    private void login(String phone) throws Exception {
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_pwd)).setText("pw1234");
        activity.findViewById(R.id.btn_login).performClick();
        // Login completes asynchronously; the session user is the sign that it has finished.
        Wait.until(() -> UserSession.getInstance().getUser() != null);
    }

    /** Taps the sync item of the options menu on the given tab. */
    private void clickSync(int tab) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        // Lets the page change settle before the menu is built for the selected tab.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = new RoboMenu(activity);
        // Builds the activity's options menu into a RoboMenu and selects the item with id 0, which
        // these tests use as the sync item.
        activity.onCreatePanelMenu(0, menu);
        activity.onMenuItemSelected(0, menu.findItem(0));
    }

    private void syncAndWait() throws Exception {
        // Resets only finished, so a second call waits for three new results rather than passing
        // at once on the old count.
        finished[0] = 0;
        clickSync(0);
        Wait.until(() -> finished[0] == 3);
    }

    private boolean broadcastSent() {
        // Checks every broadcast the application has sent during the test, not only the latest
        // one.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (UPDATE.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
