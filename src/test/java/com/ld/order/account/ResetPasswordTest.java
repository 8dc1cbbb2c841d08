/*
 * Covers the forgotten-password screen. The first test reaches FindPasswordActivity through the
 * login panel's link, types the phone, the SMS code taken from the log, and the new password
 * twice. It waits for the screen to finish and then logs in with the new password. The second test
 * builds the screen directly and checks two refusals: unequal passwords, caught at once, and a
 * wrong code, which keeps the screen open and the old password valid. The After method destroys
 * whichever screen a test built.
 */
package com.ld.order.account;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ld.order.LocalServer;
import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.Wait;
import com.ld.order.data.UserSession;
import com.ld.order.findPwd.FindPasswordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    /** The screen that registered an SMSSDK handler: destroyed after the test, as leaving it would. */
    private ActivityController<FindPasswordActivity> screen;

    @After
    public void destroyScreen() {
        // Null when a test stopped before the screen was built.
        if (screen != null) {
            screen.destroy();
        }
    }

    @Test
    public void resetsAForgottenPasswordAndLogsInWithTheNewOne() throws Exception {
        LocalServer.start();
        LoginTest.register("小陈", "13800000401", "old-secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        main.findViewById(R.id.tv_find_pwd).performClick();
        // The link uses a plain activity start, so its intent is taken from the started queue and
        // reused to build the screen with the same extras.
        Intent toFind = shadowOf(main).getNextStartedActivity();
        assertEquals(FindPasswordActivity.class.getName(), toFind.getComponent().getClassName());

        screen = Robolectric.buildActivity(FindPasswordActivity.class, toFind).setup();
        final FindPasswordActivity find = screen.get();
        SignUpTest.type(find, R.id.et_phone, "13800000401");
        SignUpTest.type(find, R.id.et_vertify_code, SignUpTest.requestCode(find));
        SignUpTest.type(find, R.id.et_pwd01, "new-secret");
        SignUpTest.type(find, R.id.et_pwd02, "new-secret");
        find.findViewById(R.id.btn_commit).performClick();
        // The reset answers asynchronously; the screen finishing itself is the sign that the
        // server accepted the new password.
        Wait.until(() -> find.isFinishing());
        assertEquals("密码已重置", ShadowToast.getTextOfLatestToast());

        // A login with the new password on the same MainActivity proves that the server stored it.
        LoginTest.logIn(main, "13800000401", "new-secret");
        Wait.until(() -> UserSession.getInstance().getUser() != null);
        assertEquals("小陈", LoginTest.accountRowName(main));
    }

    @Test
    public void refusesUnequalPasswordsAndAWrongCode() throws Exception {
        LocalServer.start();
        LoginTest.register("小周", "13800000402", "old-secret");
        screen = Robolectric.buildActivity(FindPasswordActivity.class).setup();
        final FindPasswordActivity find = screen.get();
        SignUpTest.type(find, R.id.et_phone, "13800000402");
        String code = SignUpTest.requestCode(find);
        SignUpTest.type(find, R.id.et_vertify_code, code);
        SignUpTest.type(find, R.id.et_pwd01, "new-secret");
        SignUpTest.type(find, R.id.et_pwd02, "other-secret");
        find.findViewById(R.id.btn_commit).performClick();
        // Unequal passwords are refused on the screen itself, so the toast is already there
        // without waiting.
        assertEquals("密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());

        // Picks a code that surely differs from the sent one: "1111" when the sent code is "0000",
        // otherwise "0000".
        SignUpTest.type(find, R.id.et_vertify_code, code.equals("0000") ? "1111" : "0000");
        SignUpTest.type(find, R.id.et_pwd02, "new-secret");
        find.findViewById(R.id.btn_commit).performClick();
        // String.valueOf turns the toast's CharSequence into a String, because String.equals is
        // false for any other CharSequence type. A missing toast becomes "null" and simply keeps
        // the wait going.
        Wait.until(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(find.isFinishing());
        // The progress dialog shown during the check must be closed once the wrong-code answer
        // arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The old password still logs in.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logging in with the old password shows that the refused attempts changed nothing on the
        // server.
        LoginTest.logIn(main, "13800000402", "old-secret");
        Wait.until(() -> UserSession.getInstance().getUser() != null);
    }
}
