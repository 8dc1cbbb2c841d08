/*
 * Exercises the login panel, which is opened from the menu's account row, against the local
 * server. setUp builds a fresh MainActivity for each test. The static helpers register, logIn and
 * accountRowName are also used by the other account tests. One test checks what a good login
 * leaves behind: the session, the stored phone and md5 password, the account row, a silent sync
 * start, and a hidden panel. The other checks that empty fields are refused before any request and
 * that a wrong password stores nothing.
 */
package com.ld.order.account;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ld.order.LocalServer;
import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.Wait;
import com.ld.order.data.UserApi;
import com.ld.order.data.UserSession;
import com.ld.order.data.model.Result;
import com.ld.order.request.RequestManager;
import com.ld.order.request.RequestTask;
import com.ld.order.server.SyncManager;
import com.ld.order.util.CommonUtils;
import com.ld.order.util.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // LocalServer.start sets a system property and checks it, so calling it before every test
        // still starts the server only once per JVM.
        LocalServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers a user on the server, as the sign-up screens would. */
    static void register(String nickname, String phone, String password) {
        // Fails the calling test at once unless the server answers with code 200, so later steps
        // never run without the user.
        Result result = UserApi.getInstance().register(nickname, phone, password, "test");
        assertEquals(200, result.code);
    }

    /** Opens the login panel from the menu's account row, fills it in and presses log in. */
    static void logIn(MainActivity activity, String phone, String password) {
        ListView menu = (ListView) activity.findViewById(android.R.id.list);
        // Position 0 is the account row. Clicking it is expected to open the login panel, and the
        // next assertion checks that before any typing.
        menu.performItemClick(null, 0, 0);
        assertTrue(activity.findViewById(R.id.btn_login).isShown());
        ((TextView) activity.findViewById(R.id.et_phone)).setText(phone);
        ((TextView) activity.findViewById(R.id.et_pwd)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    /** The user name shown on the menu's account row, or null while it shows no user. */
    static String accountRowName(MainActivity activity) {
        ListView menu = (ListView) activity.findViewById(android.R.id.list);
        View row = menu.getAdapter().getView(0, null, menu);
        TextView name = (TextView) row.findViewById(R.id.tv_user_name);
        // The row is built fresh through the adapter with no convert view, so it reflects the
        // current session. A name view that is not visible maps to null, which the failed-login
        // test asserts.
        return name.getVisibility() == View.VISIBLE ? name.getText().toString() : null;
    }

    @Test
    public void logsInFromTheLoginPanel() throws Exception {
        register("小王", "13800000101", "secret1");
        final List<Boolean> syncStarts = new ArrayList<Boolean>();
        // The listener records the silent flag of each sync start; the test only needs one
        // recorded start to be silent.
        SyncManager.getInstance().addListener(new SyncManager.SyncListener() {
            @Override
            public void onStart(boolean silent) {
                syncStarts.add(silent);
            }

            @Override
            public void onResult(Result result, boolean silent) {
            }
        });

        logIn(activity, "13800000101", "secret1");
        // The login request completes on a background thread, and its result reaches the main
        // looper, which Wait keeps idling.
        Wait.until(() -> UserSession.getInstance().getUser() != null);

        assertEquals("13800000101", UserSession.getInstance().getUser().phone);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("小王", accountRowName(activity));
        assertEquals("13800000101", UserPreferences.getInstance().getPhone());
        assertEquals(CommonUtils.md5("secret1"), UserPreferences.getInstance().getPassword());
        assertTrue(syncStarts.contains(true));
        assertFalse(activity.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void refusesAWrongPasswordAndEmptyFields() throws Exception {
        register("小李", "13800000102", "secret2");
        final List<String> requests = new ArrayList<String>();
        // Counting request starts and finishes through RequestManager shows that empty fields
        // never send anything, and it gives the wrong-password step an event to wait for.
        RequestManager.getInstance().addListener(new RequestTask.RequestListener() {
            @Override
            public void onStart() {
                requests.add("start");
            }

            @Override
            public void onFinish(Result result, boolean silent) {
                requests.add("finish");
            }
        });

        // Empty phone or password: the app's own toast, and no request.
        logIn(activity, "", "secret2");
        assertEquals("手机号码或密码不能为空", ShadowToast.getTextOfLatestToast());
        logIn(activity, "13800000102", "");
        assertEquals("手机号码或密码不能为空", ShadowToast.getTextOfLatestToast());
        // Idling once more lets any posted request start before the list is checked for emptiness.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(requests.isEmpty());

        logIn(activity, "13800000102", "wrong");
        // The test waits for the request to finish rather than for a session, because a refused
        // login never sets a user.
        Wait.until(() -> requests.contains("finish"));
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertNull(UserSession.getInstance().getUser());
        assertNull(accountRowName(activity));
        assertNull(UserPreferences.getInstance().getPhone());
    }
}
